package im.arena.analytics

import android.Manifest
import android.util.Log
import im.arena.commons.LogLevel
import org.junit.Assert.assertEquals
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

/** Runs in a JVM of its own (see pom.xml): environment and logLevel apply at the first configure. */
@RunWith(RobolectricTestRunner::class)
class EnvironmentAndLogLevelTest {

    @Test
    fun developmentAndDebugSetBeforeConfigureApply() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        val proxy = DeadEndProxySelector().also { ProxySelector.setDefault(it) }
        Analytics.environment(Environment.DEVELOPMENT).logLevel(LogLevel.DEBUG).flushInterval(1000)
            .configure(application, "key")

        Analytics.instance().track("Played")
        tick(1000)
        assertEquals(URI(Environment.DEVELOPMENT.host).host, proxy.hosts.poll(5, SECONDS))
        // The dead end fails the send, and that error is logged too.
        await { ShadowLog.getLogsForTag("Analytics").any { it.type == Log.ERROR } }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.type == Log.DEBUG })
    }
}
