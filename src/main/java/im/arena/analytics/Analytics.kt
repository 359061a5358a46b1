package im.arena.analytics

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.model.AnalyticsInfo
import im.arena.analytics.model.AnalyticsLibrary
import im.arena.analytics.repository.AnalyticsRepository
import im.arena.analytics.storage.AnalyticsFileStorage
import im.arena.commons.HttpClient
import im.arena.commons.LogLevel
import im.arena.commons.Logger
import im.arena.commons.formatByPattern
import im.arena.commons.hasPermission
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.PriorityBlockingQueue

class Analytics internal constructor(
    private val analyticsRepository: AnalyticsRepository,
    private val analyticsScheduler: AnalyticsScheduler,
    private val fileStorage: AnalyticsFileStorage<AnalyticsEvent>,
    private val events: Queue<AnalyticsEvent>,
    private val application: Application
) {

    companion object {
        private const val EXCEPTION_MESSAGE =
            "Analytics not configured! Call Analytics.configure() in Application's onCreate() method."
        /**
         * Captured once, so locale changes after class load are not reflected. For example, "en"
         * and "US" give "en-US", and an empty country gives "en-".
         */
        private val locale = Locale.getDefault()
        private const val LANGUAGE = "%s-%s"
        private lateinit var analyticsInfo: AnalyticsInfo
        private lateinit var writeKey: String
        private lateinit var userId: String
        private var environment: Environment = Environment.PRODUCTION
        private var flushQueueSize: Int = 20
        private var flushIntervalInMillis: Long = 30000
        private var logLevel: LogLevel = LogLevel.NONE
        private const val STORAGE_NAME = "arena-events"

        private lateinit var singleton: Analytics

        private fun checkInitialized() {
            Logger.instance().debug("Check analytics is initialized!")
            if (!::singleton.isInitialized) throw IllegalAccessException(EXCEPTION_MESSAGE)
        }

        /**
         * Returns the Analytics singleton instance with this global set
         * Analytics.configure() should be called in Application's onCreate() method.
         * @return the single instance of this class
         * @throws IllegalAccessException when Analytics.configure() wasn't called before
         */
        fun instance(): Analytics {
            checkInitialized()
            return singleton
        }

        /**
         * Set the limit on the amount of events in the list to be sent in a batch submission. The smaller the number the more network calls will
         * be made and the higher the number, the longer it can take for messages to reach
         * to the API.
         *
         * @param flushQueueSize is one between 1 and 250.
         * @throws IllegalArgumentException when flushQueueSize is < 1 or > 250
         * @return Builder
         */
        fun flushQueueSize(flushQueueSize: Int) = apply {
            // The accepted range is 1 to 250. The value is read on every register and dispatch, so
            // changing it later still applies.
            if (flushQueueSize <= 0) {
                throw IllegalArgumentException("flushQueueSize must be greater than or equal to zero.")
            } else if (flushQueueSize > 250) {
                throw IllegalArgumentException("flushQueueSize must be less than or equal to 250.")
            }
            Companion.flushQueueSize = flushQueueSize
        }

        /**
         * Set the interval, in milliseconds, at which the scheduler runs asynchronously
         * to send any pending analyticsEvents to the Arena Collect for delivery.
         * @param flushInterval the number of milliseconds the SDK should wait between
         * flushes.
         * @throws IllegalArgumentException when flushInterval is less than or equal to 0.
         * @return the Builder instance, for chaining.
         */
        fun flushInterval(flushInterval: Long) = apply {
            // Zero and negative intervals are rejected. The value is read each time the scheduler
            // is started, so later changes apply on the next start.
            if (flushInterval <= 0) {
                throw IllegalArgumentException("flushInterval must be greater than zero.")
            }
            this.flushIntervalInMillis = flushInterval
        }
        /**
         * Set debug log level
         *
         * @param logLevel is one log level of [LogLevel].
         */
        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        /**
         * Generates a new random ID for analyticsEvents that doesn't need to be known to downstream
         * destinations.
         * @return The ID
         */

        @JvmSynthetic
        internal fun anonymousId(): String {
            checkInitialized()
            // A new UUID is generated on every call, so each event carries a different
            // anonymousId.
            return UUID.randomUUID().toString()
        }

        /**
         * Return currently stored user id
         * @return The id
         */
        fun userId(): String {
            checkInitialized()
            return userId
        }

        /**
         * Reset identifierId
         */
        fun reset() {
            checkInitialized()
            // Later events carry this random id instead of the one passed to identify.
            userId = UUID.randomUUID().toString()
        }

        /**
         * When not invoked, the environment property is [Environment.PRODUCTION].
         *
         * @param environment to which events will be sent.
         * @return Builder
         */

        fun environment(environment: Environment = Environment.PRODUCTION) = apply {
            Companion.environment = environment
        }

        /**
         * Configure the global instance of Analytics with the given options.
         * @param application Android application
         * @param writeKey Arena Collect writeKey
         * @throws IllegalArgumentException when application is missing INTERNET permission.
         * @throws IllegalArgumentException when writeKey is empty.
         */
        fun configure(application: Application, writeKey: String) {
            val hasPermission = application.applicationContext.hasPermission(
                Manifest.permission.INTERNET
            )
            if (!hasPermission) {
                throw IllegalArgumentException("INTERNET permission is required.")
            }
            // Checked after the INTERNET permission check, so a missing permission is reported
            // first.
            if (writeKey.isEmpty()) {
                throw IllegalArgumentException("writeKey must not be empty.")
            }
            this.writeKey = writeKey

            // The instance, logger, device info, user id and repository are built only on the
            // first call. Later calls only replace writeKey. logLevel and environment must
            // therefore be set before the first configure to take effect.
            if (!::singleton.isInitialized) {
                Logger.configure(Companion.logLevel, Analytics::class.java.simpleName)
                analyticsInfo = AnalyticsInfo(
                    library = AnalyticsLibrary(
                        name = "android-sdk",
                        version = "1.20.0"
                    ),
                    osVersion = Build.VERSION.RELEASE,
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    locale = LANGUAGE.format(locale.language, locale.country)
                )
                userId = UUID.randomUUID().toString()
                singleton = Analytics(
                    analyticsRepository = AnalyticsRepository(
                        HttpClient
                            .builderOkHttp(application, Companion.logLevel)
                            .build(),
                        Companion.environment
                    ),
                    analyticsScheduler = AnalyticsScheduler(),
                    fileStorage = AnalyticsFileStorage(application, STORAGE_NAME),
                    events = ConcurrentLinkedQueue(),
                    application = application
                )
            }
        }
    }

    init {
        Logger.instance().debug("Start is initialized!")
        // Recovery runs before the scheduler starts, so events stored by an earlier process are
        // already queued for the first tick.
        recover()
        schedule(analyticsScheduler)
        trackLifeCycle(application)
    }

    /**
     * Identifies a user by associating their ID and analyticsEvents (optional) with that user.
     * @param userId The new user's customer ID for you to identify the user by.
     * @param traits The new user's set of traits.
     */
    @JvmOverloads
    fun identify(userId: String, traits: HashMap<String, String>? = null) {
        checkInitialized()
        Logger.instance().debug("Storage userId!")
        // Every later track and page event is sent with this id until reset or the next identify.
        Companion.userId = userId
        val event = builderAnalyticsEvent(
            userId = userId,
            writeKey = writeKey,
            type = AnalyticsCollectType.IDENTIFY,
            analyticsInfo = analyticsInfo,
            traits = traits
        )
        Logger.instance().debug("Register identify $event")
        register(event)
    }

    /**
     * Records actions done by a user, along with optional properties about of the analyticsEvent.
     * @param event is based on human-readable names, for example Album Played or
     * Plan Upgraded
     * @param properties is a dictionary of event properties.
     */
    @JvmOverloads
    fun track(event: String, properties: HashMap<String, String>? = null) {
        checkInitialized()
        val analyticsEvent = builderAnalyticsEvent(
            userId = userId,
            writeKey = writeKey,
            type = AnalyticsCollectType.TRACK,
            analyticsInfo = analyticsInfo,
            properties = properties
        ).apply {
            this.event = event
        }
        Logger.instance().debug("Register track $analyticsEvent")
        register(analyticsEvent)
    }

    /**
     * @param screenName The page name.
     * @param properties The page properties.
     * @param widgetType WidgetType represents the entity of product, e.g PRODUCT, CATEGORY, CART, and others.
     * @param widgetId WidgetId represents the entity identifier of product.
     */
    @JvmOverloads
    fun page(
        screenName: String,
        properties: HashMap<String, String>? = null,
        widgetType: String? = null,
        widgetId: String? = null
    ) {
        checkInitialized()
        val event = builderAnalyticsEvent(
            userId = userId,
            writeKey = writeKey,
            type = AnalyticsCollectType.SCREEN,
            analyticsInfo = analyticsInfo.apply {
                // This writes into the shared analyticsInfo, so later track and identify events
                // carry the last screen and widget values. Each event keeps its own copy.
                this.widgetId = widgetId
                this.widgetType = widgetType
                this.screen = screenName
            },
            properties = properties
        )
        Logger.instance().debug("Register event $event")
        register(event)
    }

    @JvmSynthetic
    internal fun builderAnalyticsEvent(
        userId: String?,
        writeKey: String,
        type: AnalyticsCollectType,
        analyticsInfo: AnalyticsInfo?,
        properties: HashMap<String, String>? = null,
        traits: HashMap<String, String>? = null
    ): AnalyticsEvent {
        val eventId = UUID.randomUUID().toString()
        val nowFormatDate = Date().formatByPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        return AnalyticsEvent(
            anonymousId = anonymousId(),
            id = eventId,
            timestamp = nowFormatDate,
            writeKey = writeKey,
            type = type.value,
            userId = if (userId.isNullOrEmpty()) null else userId,
            properties = properties,
            traits = traits,
            source = analyticsInfo?.copy(),
        )
    }

    @JvmSynthetic
    internal fun trackLifeCycle(application: Application) {
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Fires on every activity creation, including recreation after a configuration
                // change. The activity's simple class name becomes the event name.
                track(event = activity.javaClass.simpleName)
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit
        })
    }

    @JvmSynthetic
    internal fun register(vararg actionsToPersist: AnalyticsEvent) {
        Logger.instance().debug("Checks whether the queue is full!")
        // When the queue already holds flushQueueSize events, the oldest one is dropped from the
        // head to make room. Only equality is checked, so adding several events at once can push
        // the size past the limit.
        if (events.size == flushQueueSize) {
            Logger.instance().debug("Remove all events!")
            events.remove()
        }
        Logger.instance().debug("Add event queue $actionsToPersist")
        events.addAll(actionsToPersist)
        Logger.instance().debug("Persist events $events")
        persist(events)
        Logger.instance().debug("Schedule thread with interval $flushIntervalInMillis")
        analyticsScheduler.start(flushIntervalInMillis)
    }

    @JvmSynthetic
    internal fun nextAvailableActions(limit: Int): List<AnalyticsEvent> {
        Logger.instance().debug("Returns the next Available Actions given a $limit")
        val actions = mutableListOf<AnalyticsEvent>()
        (0 until limit).forEach { _ ->
            events.poll()?.let { actions.add(it) }
        }
        // Rewrites storage with only what is still queued. Polled events exist only in memory
        // until their send succeeds or they are registered again.
        persist(events)
        return actions
    }

    @JvmSynthetic
    internal fun hasAvailableEvents(): Boolean {
        Logger.instance().debug("Check if there is available events in the repository")
        return !events.isEmpty()
    }

    @JvmSynthetic
    internal fun persist(events: Queue<AnalyticsEvent>) {
        // Storage failures are only logged. The in-memory queue stays authoritative, so stored
        // events may lag behind it.
        try {
            Logger.instance().debug("Persists a given queue events in the internal storage $events")
            fileStorage.persist(events)
        } catch (throwable: Throwable) {
            Logger.instance().error(throwable, "failed to persists $events in the internal storage")
        }
    }

    @JvmSynthetic
    internal fun size(): Int = events.size

    @JvmSynthetic
    internal fun recover() = try {
        Logger.instance().debug("Recovers from storage the persisted events if exists and loads it internally.")
        // Stored events are copied into a priority queue, which orders them by their natural
        // ordering. If reading or ordering fails, the catch is reached before clear, so the queue
        // keeps its contents.
        val eventsRecovered = PriorityBlockingQueue(fileStorage.recover())
        Logger.instance().debug("Event $eventsRecovered")
        Logger.instance().debug("Clear queue")
        events.clear()
        Logger.instance().debug("Add all queue $eventsRecovered")
        // addAll walks the priority queue in its iteration order, which is heap order rather than
        // fully sorted.
        events.addAll(eventsRecovered)
    } catch (throwable: Throwable) {
        Logger.instance().error(throwable, "Failed to recover events from storage")
    }

    @JvmSynthetic
    internal fun schedule(analyticsScheduler: AnalyticsScheduler) {
        Logger.instance().debug("Prepare and start the ticker to perform  Arena Collect requests, when there is no actions actions stops the ticker to save hardware resources")
        analyticsScheduler.tick {
            Logger.instance().debug("Check has Available Events")
            when {
                hasAvailableEvents() -> {
                    Logger.instance().debug("${size()} events yet to be sent")
                    dispatch()
                }
                else -> {
                    Logger.instance().debug("Auto stop, there are no events to send")
                    // The ticker stops itself when the queue is empty. register calls start again
                    // whenever a new event arrives.
                    analyticsScheduler.stop()
                }
            }
        }
        Logger.instance().debug("Schedule thread with interval $flushIntervalInMillis")
        analyticsScheduler.start(flushIntervalInMillis)
    }

    @JvmSynthetic
    internal fun dispatch() {
        Logger.instance().debug("Check next available actions $flushQueueSize")
        for (event in nextAvailableActions(flushQueueSize)) {
            // Set just before the send, so sentAt reflects dispatch time while timestamp keeps the
            // creation time.
            event.sentAt = Date().formatByPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            Logger.instance().debug("Send event API $event")
            analyticsRepository.send(event, {
                Logger.instance().debug("Success to send $event API")
            }, {
                Logger.instance().error(it, "Failed to send event API")
                // A failed send puts the event back at the tail through register, which persists
                // it and restarts the scheduler. If the queue is full, this can evict the oldest
                // pending event.
                register(event)
            })
        }
    }
}
