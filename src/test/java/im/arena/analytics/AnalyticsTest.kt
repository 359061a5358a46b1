/*
 * Drives Analytics end to end under Robolectric. Each test builds an instance whose OkHttp client
 * rewrites every request to a local MockWebServer, records calls, and advances the clock with tick
 * so the scheduler flushes. It then reads the posted JSON bodies back from the server. setUp first
 * configures the shared singleton with a queue limit of 3 and a one-second interval, which the
 * tests rely on, and then builds the instance under test. tearDown stops the newest scheduler
 * before the server shuts down.
 */
package im.arena.analytics

import android.Manifest
import android.app.Activity
import android.app.Application
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.repository.AnalyticsRepository
import im.arena.analytics.storage.AnalyticsFileStorage
import im.arena.commons.HttpClient
import im.arena.commons.LogLevel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Proxy
import java.net.ProxySelector
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

/**
 * An empty activity; creating it should yield one track event named after this class's simple
 * name.
 */
class CheckoutActivity : Activity()

/** MockWebServer stands in for the collect API; the SDK's requests reach it through an interceptor. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Receives every request the SDK makes, whatever host it was addressed to, because of the
     * interceptor in newAnalytics.
     */
    private val server = MockWebServer()
    private lateinit var application: Application
    /**
     * Reassigned by each newAnalytics call, so it always holds the newest instance's scheduler;
     * tearDown and the recovery test stop it.
     */
    private lateinit var scheduler: AnalyticsScheduler
    /**
     * Kept so that a test can call send directly and watch its success and failure callbacks.
     */
    private lateinit var repository: AnalyticsRepository
    private lateinit var analytics: Analytics

    @Before
    fun setUp() {
        application = RuntimeEnvironment.getApplication()
        // Granted before configure, because ConfigureTest shows that configure rejects an
        // application without INTERNET.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        // The client that configure builds internally uses this default selector and so reaches no
        // server; only the client from newAnalytics does.
        ProxySelector.setDefault(DeadEndProxySelector())
        Analytics.flushQueueSize(3).flushInterval(INTERVAL).configure(application, "key")
        analytics = newAnalytics()
    }

    @After
    fun tearDown() {
        scheduler.stop()
        server.shutdown()
    }

    /** An Analytics as configure builds it, but delivering to the server. */
    private fun newAnalytics(): Analytics {
        // NO_PROXY bypasses the dead-end default selector. The interceptor then swaps scheme, host
        // and port but keeps the path, so the collect request arrives at the server over plain
        // HTTP.
        val client = HttpClient.builderOkHttp(application, LogLevel.NONE)
            .proxy(Proxy.NO_PROXY)
            .addInterceptor { chain ->
                val url = chain.request().url.newBuilder()
                    .scheme("http").host(server.hostName).port(server.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
            .build()
        scheduler = AnalyticsScheduler()
        // The interceptor replaces the environment's host, so PRODUCTION here does not decide
        // where requests go.
        repository = AnalyticsRepository(client, Environment.PRODUCTION)
        // Every instance uses the same file name, arena-events, which is what lets a second
        // instance recover the first one's queue.
        return Analytics(
            repository,
            scheduler,
            AnalyticsFileStorage(application, "arena-events"),
            ConcurrentLinkedQueue(),
            application
        )
    }

    /**
     * Takes exactly count requests, fails if any one takes longer than five seconds, and parses
     * each body; callers never rely on arrival order.
     */
    private fun sent(count: Int): List<JsonObject> = List(count) {
        val request = server.takeRequest(5, SECONDS)
        assertNotNull("nothing sent", request)
        assertEquals("POST", request!!.method)
        JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    /**
     * Collapses the names into a set, so a duplicate would go unnoticed; the tests only check
     * which names arrived.
     */
    private fun names(events: List<JsonObject>) = events.map { it["event"].asString }.toSet()

    @Test
    fun identifiedUserIsSentAndCarriedUntilReset() {
        // Identify sets the static user id, and the track that follows is expected to carry it
        // too.
        analytics.identify("user-42", hashMapOf("plan" to "pro"))
        analytics.track("Played")
        assertEquals("user-42", Analytics.userId())
        // One interval flushes both queued events in a single tick.
        tick(INTERVAL)
        val byType = sent(2).associateBy { it["type"].asString }
        assertEquals("pro", byType.getValue("identify")["traits"].asJsonObject["plan"].asString)
        assertEquals("user-42", byType.getValue("identify")["userId"].asString)
        assertEquals("user-42", byType.getValue("track")["userId"].asString)

        // Reset should replace the id with a new random UUID; UUID.fromString throws if the value
        // is not one.
        Analytics.reset()
        assertNotEquals("user-42", Analytics.userId())
        UUID.fromString(Analytics.userId())
    }

    @Test
    fun trackSendsNamedEventWithProperties() {
        analytics.track("Album Played", hashMapOf("album" to "Blue"))
        tick(INTERVAL)
        val event = sent(1).single()
        assertEquals("track", event["type"].asString)
        assertEquals("Album Played", event["event"].asString)
        assertEquals("Blue", event["properties"].asJsonObject["album"].asString)
        // The library name and the writeKey come from the SDK and from configure, not from the
        // track call.
        assertEquals("android-sdk", event["source"].asJsonObject["library"].asJsonObject["name"].asString)
        assertEquals("key", event["writeKey"].asString)
    }

    @Test
    fun pageSendsScreenWithWidget() {
        // The first, third and fourth arguments come back as source's screen, widgetType and
        // widgetId.
        analytics.page("Product", null, "PRODUCT", "sku-1")
        analytics.page("Cart", null, "CART", "cart-1") // queued together, each keeps its own screen
        tick(INTERVAL)
        // Indexing by screen checks that each event kept its own source rather than sharing one.
        val bySource = sent(2).map { it["source"].asJsonObject }.associateBy { it["screen"].asString }
        assertEquals(setOf("Product", "Cart"), bySource.keys)
        assertEquals("PRODUCT", bySource.getValue("Product")["widgetType"].asString)
        assertEquals("sku-1", bySource.getValue("Product")["widgetId"].asString)
    }

    @Test
    fun createdActivityIsTracked() {
        Robolectric.buildActivity(CheckoutActivity::class.java).create()
        tick(INTERVAL)
        val event = sent(1).single()
        assertEquals("track", event["type"].asString)
        assertEquals("CheckoutActivity", event["event"].asString)
    }

    @Test
    fun tickerSendsQueueWithSentAtThenStopsUntilNextEvent() {
        // Three events fill the queue limit of 3 exactly, so none is dropped.
        listOf("a", "b", "c").forEach { analytics.track(it) }
        tick(INTERVAL)
        val events = sent(3)
        assertEquals(setOf("a", "b", "c"), names(events))
        // sentAt is expected in UTC to the second with a literal Z, stamped when the batch goes
        // out.
        events.forEach { assertTrue(it["sentAt"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"))) }

        tick(INTERVAL) // the queue is empty: the ticker stops
        tick(INTERVAL / 2)
        analytics.track("d") // starts it again, one interval from now, and only once
        tick(INTERVAL * 3 / 5)
        // At 3100 ms, 600 ms after d, nothing may arrive; a ticker still on its old schedule would
        // have fired at 3000 ms.
        assertNull(server.takeRequest(300, MILLISECONDS))
        tick(INTERVAL * 2 / 5)
        // At 3500 ms, one full interval after d, the flush delivers d alone.
        assertEquals(setOf("d"), names(sent(1)))
    }

    @Test
    fun fullQueueDropsItsOldestEvent() {
        // Four events go into a queue of 3, so a, the oldest, is dropped when d arrives.
        listOf("a", "b", "c", "d").forEach { analytics.track(it) }
        tick(INTERVAL)
        assertEquals(setOf("b", "c", "d"), names(sent(3)))
    }

    @Test
    fun failedSendIsQueuedAgain() {
        // Only the first request gets a 500; the server answers later requests with its default
        // 200.
        server.enqueue(MockResponse().setResponseCode(500))
        analytics.track("a")
        tick(INTERVAL)
        val failed = sent(1).single()
        // Waits for the failure callback, on the HTTP thread, to put the event back before the
        // next tick.
        await { analytics.size() == 1 }
        tick(INTERVAL)
        // A matching id shows the same event was resent rather than rebuilt.
        assertEquals(failed["id"], sent(1).single()["id"])
    }

    @Test
    fun noContentAnswerCountsAsSent() {
        // A 204 has no body, yet the repository must still call the success callback.
        server.enqueue(MockResponse().setResponseCode(204))
        val outcome = LinkedBlockingQueue<String>()
        val event = analytics.builderAnalyticsEvent("u", "key", AnalyticsCollectType.TRACK, null)
        repository.send(event, { outcome.add("sent") }, { outcome.add("failed") })
        assertEquals("sent", outcome.poll(5, SECONDS))
    }

    @Test
    fun newInstanceRecoversStoredQueueBeforeItsFirstTick() {
        // Each track writes the queue file, so the file exists before any flush.
        analytics.track("a")
        analytics.track("b")
        assertTrue(File(application.filesDir, "arena-events").exists())
        scheduler.stop() // the old process ends

        // The new instance reads both events from the shared file before its first tick.
        val recovered = newAnalytics()
        assertEquals(2, recovered.size())
        tick(INTERVAL)
        assertEquals(setOf("a", "b"), names(sent(2)))
    }

    private companion object {
        /**
         * One second, matching flushInterval in setUp; the tests move the clock by this interval
         * or fractions of it.
         */
        const val INTERVAL = 1000L
    }
}
