/*
 * These shared helpers launch MainActivity under Robolectric, record each controller for closeAll,
 * and send Dart-side calls through the engine's DartSide. The tests check that launch registers
 * the bridge channels and attaches the upload plug-in, that WebViews are switched to always allow
 * mixed content, and that destroy undoes the registrations. They also check that custom_content
 * from links is delivered to onPushClicked at the right time.
 */
package com.zennonix.ajcapture

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.dart.DartSide
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Channel name prefix; each method name is appended to it.
 */
const val API = "dev.flutter.pigeon.unnamed.FlutterToNativeApi."
const val PUSH = "dev.flutter.pigeon.unnamed.NativeToFlutterApi.onPushClicked"
/**
 * Holds every controller made by launch, so closeAll can destroy those a test left running.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

/** Launches the app, with [uri] as the launch intent's data. */
fun launch(uri: String? = null): ActivityController<MainActivity> {
    // A null uri gives an intent with no data, meaning no launch link.
    val intent = Intent(Intent.ACTION_MAIN, uri?.let(Uri::parse))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
}

fun closeAll() {
    // Controllers a test already destroyed are skipped, so each is destroyed only once.
    launched.filter { !it.get().isDestroyed }.forEach { it.destroy() }
    launched.clear()
}

val MainActivity.dart: DartSide get() = flutterEngine.dartExecutor.dartSide

/** A Dart-side call of a FlutterToNativeApi method; answers [result] or [code, message, details]. */
fun MainActivity.call(method: String, vararg args: Any?) = dart.send(API + method, args.toList()) as List<*>

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = closeAll()

    @Test
    fun launchSetsUpBridgeAndPluginEnablesMixedContentAndDestroyDetaches() {
        val controller = launch()
        val activity = controller.get()
        val engine = activity.flutterEngine
        val channels = (engine.dartExecutor.binaryMessenger as DartMessenger).handledChannels
        val methods = listOf("channelInitComplete", "sendMessage", "initTpnsPush", "getTpnsToken",
            "getCameraFocalLengthInfo", "getAllowEnvSwitch")
        // containsAll lets the engine handle further channels beyond these.
        assertTrue(channels.containsAll(methods.map { API + it }))
        @Suppress("UNCHECKED_CAST")
        val plugin = Class.forName("com.volcengine.bd_file_upload.BdFileUploadPlugin") as Class<FlutterPlugin>
        assertTrue(engine.plugins.has(plugin))
        assertTrue("com.volcengine.hybrid_runtime" in channels)
        // Launched without a link: nothing to deliver.
        assertEquals(listOf(null), activity.call("channelInitComplete"))
        assertTrue(activity.dart.received(PUSH).isEmpty())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ajcapture://open?custom_content=x")))
        assertEquals(listOf(listOf("x")), activity.dart.received(PUSH))

        // Starting from NEVER_ALLOW ensures that the final assertion proves the app changed the
        // setting.
        val web = WebView(activity).apply { settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(web)
        // The change may land only after queued main-thread work runs, so the loop idles the
        // looper every 50 ms for up to 5 s.
        val deadline = System.currentTimeMillis() + 5000
        while (web.settings.mixedContentMode != WebSettings.MIXED_CONTENT_ALWAYS_ALLOW &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, web.settings.mixedContentMode)

        // Destroying the activity must detach the plug-in and drop its channel.
        controller.destroy()
        assertFalse(engine.plugins.has(plugin))
        assertFalse("com.volcengine.hybrid_runtime" in (engine.dartExecutor.binaryMessenger as DartMessenger).handledChannels)
    }

    @Test
    fun launchLinkIsDeliveredOnceOnInitCompleteAndNewIntentLinksAtOnce() {
        // custom_content is percent-encoded and must arrive decoded.
        val controller = launch("ajcapture://open?custom_content=%7B%22id%22%3A1%7D")
        val activity = controller.get()
        // The launch link is held until Dart reports channelInitComplete.
        assertTrue(activity.dart.received(PUSH).isEmpty())
        assertEquals(listOf(null), activity.call("channelInitComplete"))
        // A second channelInitComplete must not deliver the link again.
        activity.call("channelInitComplete")
        assertEquals(listOf(listOf("{\"id\":1}")), activity.dart.received(PUSH))

        // An empty or missing custom_content delivers nothing, so only "later" is added.
        for (link in listOf("ajcapture://open?custom_content=later", "ajcapture://open?custom_content=", "ajcapture://open")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        assertEquals(listOf(listOf("{\"id\":1}"), listOf("later")), activity.dart.received(PUSH))

        // Relaunched in the same process: links go to the new engine, not the destroyed one.
        controller.destroy()
        val again = launch()
        again.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ajcapture://open?custom_content=new")))
        assertEquals(listOf(listOf("new")), again.get().dart.received(PUSH))
    }
}
