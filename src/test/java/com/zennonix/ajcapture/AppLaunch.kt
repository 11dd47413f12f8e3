package com.zennonix.ajcapture

import com.volcengine.bd_file_upload.BdFileUploadPlugin
import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): launches MainActivity under Robolectric with the Flutter engine
 * stand-in and prints what the engine was configured with. Not part of the test suite's default
 * run (its name matches no Surefire pattern); run it with `mvn -q test -Dtest=AppLaunch`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine
        println("AJCapture started: Flutter engine configured")
        (engine.dartExecutor.binaryMessenger as DartMessenger).handledChannels.forEach { println("  channel: $it") }
        println("  BdFileUploadPlugin attached: " + engine.plugins.has(BdFileUploadPlugin::class.java))
    }
}
