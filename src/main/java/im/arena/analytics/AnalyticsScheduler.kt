package im.arena.analytics

import android.os.Handler
import android.os.HandlerThread

internal class AnalyticsScheduler {

    private val handlerThread = HandlerThread("AndroidTicker")
    /**
     * Created on first use, which always comes after handlerThread.start(), because the looper
     * exists only once the thread runs.
     */
    private val handler by lazy { Handler(handlerThread.looper) }
    private var callback: () -> Unit = {}
    private var running: Boolean = false

    fun start(intervalInMillis: Long) {
        // Repeated start() calls are ignored while running, so only one tick chain is posted.
        if (running) return
        running = true
        if (!handlerThread.isAlive) handlerThread.start()
        run(intervalInMillis)
    }

    fun stop() {
        if (!running) return
        running = false
        // Drop the pending tick so a later start() does not run two chains at once
        handler.removeCallbacksAndMessages(null)
    }

    fun tick(callback: () -> Unit) {
        this.callback = callback
    }

    // Re-posts itself after every tick until stop() is called
    private fun run(intervalInMillis: Long) {
        handler.postDelayed({
            // Skips the tick when stop() happened after this message was posted.
            if (!running) return@postDelayed
            run(intervalInMillis)
            callback()
        }, intervalInMillis)
    }
}
