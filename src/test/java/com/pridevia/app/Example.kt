/*
 * Runs one notification call by hand under Robolectric and prints what it did. run grants the
 * notification permission, starts MainActivity so that its handler is registered, and prints the
 * channels it created. It then sends a method built from system properties through call, and
 * prints every posted notification and the next started activity. call sends the message through
 * the engine's messenger inside settle. settle joins the new "Thread-" threads before returning,
 * so the printout sees notifications posted from other threads.
 */
package com.pridevia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Dart side's part. Launches MainActivity, sends one call on "pridevia/notifications" made
 * of the -D properties method, title, body, image, offer and which, and prints what came back.
 * Run: mvn -q test -Dtest=Example -Dmethod=show -Dtitle=... -Dbody=...
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before launch; MainActivityTest shows that without this permission nothing is
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() runs onCreate, which creates the engine and lets MainActivity register its
        // handler on the messenger; call depends on that.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        for (channel in manager.notificationChannels) {
            println("channel ${channel.id}: importance ${channel.importance}, " +
                "lock screen ${channel.lockscreenVisibility}, sound ${channel.sound}")
        }
        // Only properties that are set become entries; offer is always present, because toBoolean
        // gives true only for "true" in any case and false for a missing property.
        val arguments = listOf("title", "body", "image", "which")
            .mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap() +
            ("offer" to System.getProperty("offer").toBoolean())
        println("answer: " + call(activity, System.getProperty("method", "show"), arguments))
        for (posted in shadowOf(manager).allNotifications) {
            val extras = posted.extras
            val picture = extras.get(Notification.EXTRA_PICTURE) as Bitmap?
            println("posted on ${posted.channelId}: title ${extras.getCharSequence(Notification.EXTRA_TITLE)}, " +
                "text ${extras.getCharSequence(Notification.EXTRA_TEXT)}, " +
                (picture?.let { "picture ${it.width}x${it.height}" }
                    ?: "big text ${extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}") +
                ", large icon ${posted.getLargeIcon() != null}, visibility ${posted.visibility}")
        }
        shadowOf(activity).nextStartedActivity?.let {
            println("started ${it.action} ${it.data} ${it.getStringExtra(Settings.EXTRA_APP_PACKAGE)}")
        }
    }

    companion object {
        /** Sends [method] as the Dart side would, then waits for the threads that the call started. */
        fun call(activity: MainActivity, method: String, arguments: Map<String, Any?> = emptyMap()) = settle {
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send("pridevia/notifications", method, arguments)
        }

        /** Runs [calls], then waits for the threads that they started. */
        fun <T> settle(calls: () -> T): T {
            val before = Thread.getAllStackTraces().keys
            val answer = calls()
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join() }
            return answer
        }
    }
}
