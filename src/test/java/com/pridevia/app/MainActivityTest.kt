/*
 * Checks MainActivity's notification handler under Robolectric, sending each call as the Dart side
 * would through Example.call, which waits for the threads a call starts before any assertion runs.
 * Before each test a MockWebServer is set to serve HTTPS with a certificate for localhost, and the
 * default HTTPS socket factory is made to trust it, so images the app fetches come from queued
 * responses. The tests then read the posted notifications and channels of the shadowed
 * NotificationManager, and the intents the activity started.
 */
package com.pridevia.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // The server presents this localhost certificate and the default factory below trusts it;
        // setDefaultSSLSocketFactory is process-wide, so the setting stays after the test.
        val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build().sslSocketFactory(),
        )
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    private fun show(vararg arguments: Pair<String, Any>) = Example.call(activity, "show", mapOf(*arguments))

    private fun posted() = shadowOf(manager).allNotifications

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /**
     * Encodes a blank width×height ARGB bitmap as PNG into an okio Buffer, which callers can
     * extend, as the over-size test does by appending bytes.
     */
    private fun png(width: Int, height: Int) = Buffer().write(
        ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray(),
    )

    @Test
    fun startCreatesBothChannelsWithTheChime() {
        val chime = "android.resource://com.pridevia.app/${R.raw.pridevia_chime}"
        for ((id, expected) in mapOf(
            "bookings" to listOf(NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PRIVATE, chime),
            "offers" to listOf(NotificationManager.IMPORTANCE_DEFAULT, Notification.VISIBILITY_PUBLIC, chime),
        )) {
            val channel = manager.getNotificationChannel(id)
            // Comparing the three values as one list reports every mismatch of a channel in a
            // single failure.
            assertEquals(expected, listOf(channel.importance, channel.lockscreenVisibility, channel.sound.toString()))
        }
    }

    @Test
    @Config(qualifiers = "xxxhdpi") // so that the builder's own shrinking of big pictures stops above 2048 / 2
    fun showPostsBookingAsTextAndOfferWithDownsampledPicture() {
        assertEquals("success(null)", show("title" to "Booked", "body" to "Friday 10:00\nBring your code"))
        val booking = posted().single()
        assertEquals("bookings", booking.channelId)
        assertEquals("Booked", booking.text(Notification.EXTRA_TITLE))
        // Only the body's first line is the collapsed text; the whole body, newline included, is
        // the big text.
        assertEquals("Friday 10:00", booking.text(Notification.EXTRA_TEXT))
        assertEquals("Friday 10:00\nBring your code", booking.text(Notification.EXTRA_BIG_TEXT))
        assertNotNull(booking.contentIntent)

        server.enqueue(MockResponse().setBody(png(3000, 1000)))
        show("title" to "Offer", "body" to "20% off", "offer" to true, "image" to "https://localhost:${server.port}/a.png")
        // The booking is still posted, so the offer is picked out by its channel.
        val offer = posted().single { it.channelId == "offers" }
        val picture = offer.extras.get(Notification.EXTRA_PICTURE) as Bitmap
        // 3000×1000 arrives as 1500×500: both sides are halved and the 3:1 ratio is kept.
        assertEquals(1500 to 500, picture.width to picture.height)
        assertNotNull(offer.getLargeIcon())
    }

    @Test
    fun imageThatIsNotHttpsNotOkOrOverOneMebibyteGivesText() {
        // Responses are served in the order queued, whatever the path. moved.png gets the 302, and
        // large.png gets a 10×10 PNG followed by 1,048,576 zero bytes, so its body is over one
        // mebibyte.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/ok.png").setBody(png(10, 10)))
        server.enqueue(MockResponse().setBody(png(10, 10).write(ByteArray(1_048_576))))
        MockWebServer().use { plain ->
            plain.enqueue(MockResponse().setBody(png(10, 10)))
            show("body" to "a", "image" to "http://localhost:${plain.port}/a.png")
            show("body" to "b", "image" to "https://localhost:${server.port}/moved.png")
            show("body" to "c", "image" to "https://localhost:${server.port}/large.png")
        }
        assertEquals(3, posted().size)
        // Each call still posts, but as text without a picture.
        posted().forEach { assertNull(it.extras.get(Notification.EXTRA_PICTURE)) }
    }

    @Test
    fun withoutPermissionNothingIsPosted() {
        // Denied after launch, so the channels exist but show posts nothing.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        show("title" to "Booked", "body" to "Friday")
        assertEquals(0, posted().size)
    }

    @Test
    fun quickCallsEachPostTheirOwnNotification() {
        // T10 to T29 are twenty two-digit titles, so sorted string order matches the order they
        // were sent.
        val titles = (10..29).map { "T$it" }
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // All twenty sends run inside one settle, so every thread they start is joined before the
        // check; sorting removes any dependence on which thread posts first.
        Example.settle { titles.forEach { messenger.send("pridevia/notifications", "show", mapOf("title" to it)) } }
        assertEquals(titles, posted().map { it.text(Notification.EXTRA_TITLE) }.sorted())
    }

    @Test
    fun openSettingsStartsTheScreenAskedForOrTheGeneralOne() {
        val started = shadowOf(activity)
        // Without which, the app's notification settings screen is opened.
        Example.call(activity, "openSettings")
        val notifications = started.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals("com.pridevia.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        Example.call(activity, "openSettings", mapOf("which" to "app"))
        val details = started.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.pridevia.app", details.dataString)

        // With activity checking on, startActivity throws for intents that no activity resolves;
        // only ACTION_SETTINGS is made resolvable, so the call ends on the general settings
        // screen.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } },
        )
        Example.call(activity, "openSettings")
        assertEquals(Settings.ACTION_SETTINGS, started.nextStartedActivity.action)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the handler does not know is answered with notImplemented.
        assertEquals("notImplemented", Example.call(activity, "vibrate"))
    }
}
