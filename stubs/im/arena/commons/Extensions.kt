// Stand-in for the maker's commons library (im.arena.commons), which can't be had here.
package im.arena.commons

import android.content.Context
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats the date in UTC, as the callers' patterns end in a literal 'Z'. */
fun Date.formatByPattern(pattern: String): String =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)

fun Context.hasPermission(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
