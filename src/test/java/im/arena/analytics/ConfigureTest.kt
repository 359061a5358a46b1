/*
 * Checks Analytics' static builder and configure in a fresh process. Out-of-range builder values
 * throw, and instance throws before configure. Configure demands the INTERNET permission and a
 * non-empty key, and a second configure keeps the first instance. No log lines are expected at the
 * default log level.
 */
package im.arena.analytics

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.ProxySelector
import java.net.URI
import java.util.concurrent.TimeUnit.SECONDS

/** Runs in a JVM of its own (see pom.xml): the first configure of the process happens here. */
@RunWith(RobolectricTestRunner::class)
class ConfigureTest {

    @Test
    fun builderRejectsValuesOutOfRange() {
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushQueueSize(0) }
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushQueueSize(251) }
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushInterval(0) }
    }

    @Test
    fun configureChecksThenBuildsOneInstanceOnProductionThatLogsNothing() {
        val application = RuntimeEnvironment.getApplication()
        // The exception thrown before configure is IllegalAccessException, not
        // IllegalStateException.
        assertThrows(IllegalAccessException::class.java) { Analytics.instance() }
        assertThrows(IllegalArgumentException::class.java) { Analytics.configure(application, "key") }
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        assertThrows(IllegalArgumentException::class.java) { Analytics.configure(application, "") }

        val proxy = DeadEndProxySelector().also { ProxySelector.setDefault(it) }
        Analytics.flushInterval(1000).configure(application, "key")
        val analytics = Analytics.instance()
        Analytics.configure(application, "other-key")
        assertSame(analytics, Analytics.instance())

        analytics.track("Played")
        tick(1000)
        // The dead-end selector notes the request's host even though the request fails, so
        // matching it to the host parsed from PRODUCTION shows which environment configure chose.
        assertEquals(URI(Environment.PRODUCTION.host).host, proxy.hosts.poll(5, SECONDS))
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty())
    }
}
