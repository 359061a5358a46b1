// Stand-in for the maker's commons library (im.arena.commons), which can't be had here.
package im.arena.commons

enum class LogLevel {
    /** Logs nothing. */
    NONE,

    /** Logs debug and error lines. */
    DEBUG
}
