/*
 * Sends analytics events to the chosen environment's host through Retrofit, Gson and the caller's
 * OkHttp client, and reports each result asynchronously through optional callbacks.
 */
package im.arena.analytics.repository

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import im.arena.analytics.AnalyticsApi
import im.arena.analytics.Environment
import im.arena.analytics.model.AnalyticsEvent
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
class AnalyticsRepository(okHttpClient: OkHttpClient, environment: Environment) {

    /**
     * Only PRODUCTION selects the production host, and any other value falls back to development.
     */
    private val analyticsApi: AnalyticsApi = Retrofit.Builder()
        .baseUrl(
            if (environment == Environment.PRODUCTION) Environment.PRODUCTION.host
            else Environment.DEVELOPMENT.host
        )
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        .client(okHttpClient)
        .build()
        .create(AnalyticsApi::class.java)

    /**
     * Returns at once because enqueue runs the request asynchronously, and a null callback means
     * that result is ignored.
     */
    fun send(
        analyticsEvent: AnalyticsEvent,
        success: (() -> Unit)? = null,
        failure: ((throwable: Throwable) -> Unit)? = null
    ) {
        analyticsApi.send(analyticsEvent).enqueue(object : Callback<Unit> {
            // A non-2xx status becomes a Throwable that carries the error body and goes to
            // onFailure, so failure receives both HTTP and network errors.
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // A 2xx response counts as sent, even with no body (such as 204).
                if (response.isSuccessful) success?.invoke()
                else onFailure(call, Throwable("There was a problem send event! ${response.errorBody()?.string()}"))
            }

            override fun onFailure(call: Call<Unit>, throwable: Throwable) {
                failure?.invoke(throwable)
            }
        })
    }
}
