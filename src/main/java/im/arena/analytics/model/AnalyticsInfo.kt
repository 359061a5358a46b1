/*
 * Holds the device, library and widget details for analytics, with Gson writing each property
 * under its @SerializedName key, which can differ from the property name.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, and the screen and widget fields are var so they can be set after
 * construction.
 */
@Keep
data class AnalyticsInfo(
    @SerializedName("library") val library: AnalyticsLibrary? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
    @SerializedName("manufacture") val manufacturer: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("browserLanguage") val locale: String? = null,
    @SerializedName("screen") var screen: String? = null,
    @SerializedName("widgetId") var widgetId: String? = null,
    @SerializedName("widgetType") var widgetType: String? = null
) : Serializable
