/*
 * Sets up upload support once per process by building a Chucker interceptor that records HTTP
 * traffic and passing it, with the build's API URL and debug flag, to AndroidUploadRuntime.
 */
package id.raldaza.android

import android.app.Application
import androidx.work.Configuration
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import id.raldaza.queue.AndroidUploadRuntime

class RaldazaApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration: no manifest merge here brings its
    // startup initializer.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Stored content is capped at 250,000, and response bodies are read even when the caller
        // never consumes them.
        val chucker = ChuckerInterceptor.Builder(this)
            .collector(ChuckerCollector(this))
            .maxContentLength(250_000L)
            .alwaysReadResponseBody(true)
            .build()
        AndroidUploadRuntime.initialize(
            this,
            BuildConfig.API_URL,
            BuildConfig.DEBUG,
            listOf(chucker),
        )
    }
}
