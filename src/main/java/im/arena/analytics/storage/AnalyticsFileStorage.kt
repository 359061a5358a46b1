package im.arena.analytics.storage

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Queue

/**
 * Keeps a queue in a file of the app's files dir. Called from the main thread, the scheduler's
 * thread and the HTTP callbacks, so each access holds the lock.
 */
class AnalyticsFileStorage<T : Serializable>(context: Context, name: String) {

    private val file = File(context.filesDir, name)

    @Synchronized
    fun persist(queue: Queue<T>) {
        ObjectOutputStream(file.outputStream()).use { it.writeObject(ArrayList(queue)) }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun recover(): List<T> {
        if (!file.exists()) return emptyList()
        return ObjectInputStream(file.inputStream()).use { it.readObject() as List<T> }
    }
}
