// Stand-in for the maker's commons library (im.arena.commons), which can't be had here.
package im.arena.commons

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {

    /** An OkHttp builder that, at [LogLevel.DEBUG], logs each request and response through [Logger]. */
    @Suppress("UNUSED_PARAMETER")
    fun builderOkHttp(context: Context, logLevel: LogLevel): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        if (logLevel == LogLevel.DEBUG) {
            builder.addInterceptor(HttpLoggingInterceptor { Logger.instance().debug(it) }.apply {
                level = HttpLoggingInterceptor.Level.BODY
            })
        }
        return builder
    }
}
