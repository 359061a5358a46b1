/*
 * Holds the library name and version reported inside an event's source; either may be null.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class AnalyticsLibrary(
    @SerializedName("name") val name: String? = null,
    @SerializedName("version") val version: String? = null
) : Serializable
