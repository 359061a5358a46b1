/*
 * Declares the Retrofit endpoint that posts one Gson-serialized event to the collect path and
 * expects no response body.
 */
package im.arena.analytics

import androidx.annotation.Keep
import im.arena.analytics.model.AnalyticsEvent
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The Arena Collect API. */
@Keep
internal interface AnalyticsApi {

    @POST("collect")
    fun send(@Body analyticsEvent: AnalyticsEvent): Call<Unit>
}
