/*
 * Holds one collect payload, which Gson writes under the annotated names; it is Java-serializable
 * so that a queue of these events can be written to a file and read back. Only event and sentAt
 * are var, so they can still change after construction. Ordering compares the timestamp strings
 * character by character, which matches time order only while every timestamp has the same
 * fixed-width format.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class AnalyticsEvent(
    @SerializedName("anonymousId") val anonymousId: String,
    @SerializedName("id") val id: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("writeKey") val writeKey: String,
    @SerializedName("type") val type: String,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("properties") val properties: HashMap<String, String>? = null,
    @SerializedName("traits") val traits: HashMap<String, String>? = null,
    @SerializedName("source") val source: AnalyticsInfo? = null,
    @SerializedName("event") var event: String? = null,
    @SerializedName("sentAt") var sentAt: String? = null
) : Serializable, Comparable<AnalyticsEvent> {

    /** Recovered events are ordered by their creation time. */
    override fun compareTo(other: AnalyticsEvent): Int = timestamp.compareTo(other.timestamp)
}
