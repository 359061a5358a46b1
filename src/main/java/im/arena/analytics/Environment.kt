/*
 * Maps each analytics environment to the base URL its requests use.
 */
package im.arena.analytics

import androidx.annotation.Keep

@Keep
enum class Environment(val host: String) {
    PRODUCTION("https://api.analytics.example/"),
    DEVELOPMENT("https://api-dev.analytics.example/")
}
