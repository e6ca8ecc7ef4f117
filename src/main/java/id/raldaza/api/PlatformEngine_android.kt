package id.raldaza.api

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.Interceptor

fun platformEngine(interceptors: List<Interceptor> = emptyList()): HttpClientEngine {
    // Redirects are not followed; the given interceptors are added to the OkHttp client.
    return OkHttp.create {
        config {
            // A 3xx response is returned to the caller as-is.
            followRedirects(false)
            followSslRedirects(false)
            // List order is call order: the first interceptor runs first.
            interceptors.forEach { addInterceptor(it) }
        }
    }
}
