/*
 * Lists the three event kinds, each mapped to the string sent as an event's type.
 */
package im.arena.analytics.model

import androidx.annotation.Keep

@Keep
enum class AnalyticsCollectType(val value: String) {
    IDENTIFY("identify"),
    TRACK("track"),
    SCREEN("screen")
}
