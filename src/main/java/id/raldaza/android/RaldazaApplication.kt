package id.raldaza.android

import android.app.Application
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import id.raldaza.queue.AndroidUploadRuntime

class RaldazaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Response bodies are read even when the caller does not consume them, and each stored
        // body is capped at 250,000 bytes.
        val chucker = ChuckerInterceptor.Builder(this)
            .collector(ChuckerCollector(this))
            .maxContentLength(250_000L)
            .alwaysReadResponseBody(true)
            .build()
        // Initialized in Application.onCreate, so the runtime exists before any activity starts.
        AndroidUploadRuntime.initialize(
            this,
            BuildConfig.API_URL,
            BuildConfig.DEBUG,
            listOf(chucker),
        )
    }
}
