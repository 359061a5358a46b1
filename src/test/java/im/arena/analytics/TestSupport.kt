package im.arena.analytics

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * Set as the default before configure, so the client that configure builds sends nowhere but a
 * closed local port; notes the host that each request was made for.
 */
class DeadEndProxySelector : ProxySelector() {
    val hosts = LinkedBlockingQueue<String>()
    private val closedPort = ServerSocket(0).use { it.localPort }

    override fun select(uri: URI): List<Proxy> {
        hosts.add(uri.host)
        return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort)))
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
}

/** Moves Robolectric's clock and waits until the tickers have run what is due. */
fun tick(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    ShadowLooper.getAllLoopers()
        .filter { it.thread.name == "AndroidTicker" && it.thread.isAlive }
        .forEach { shadowOf(it).idle() }
}

fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
