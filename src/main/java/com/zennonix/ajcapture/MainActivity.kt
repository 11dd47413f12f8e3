/*
 * Hosts the Flutter UI, connects both platform-channel bridges to the engine, and reads a
 * "custom_content" query parameter from intents. The launch intent's value is stored in the
 * companion field, while later intents forward a non-empty value to Flutter through
 * NativeToFlutter. From onCreate until onDestroy, a Timer repeatedly walks the view tree and sets
 * every WebView to always allow mixed content.
 */
package com.zennonix.ajcapture

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.zennonix.ajcapture.bridge.ChanelFlutterImpl
import com.zennonix.ajcapture.bridge.NativeToFlutter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.Timer
import java.util.TimerTask
import unnamed.FlutterToNativeApi

class MainActivity : FlutterActivity() {
    private val timer = Timer()

    companion object {
        // Set in onCreate from the launch URI; null when there is no URI or no such parameter.
        var customContent: String? = null;
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        customContent = intent.data?.getQueryParameter("custom_content")
        // Clears the URI so this intent no longer carries the parameter once it has been read.
        intent.data = null
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashScreenView -> splashScreenView.remove() }
        }
        super.onCreate(savedInstanceState)
        startWebViewConfigTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    // Periodically walks the view tree so WebViews created later also get mixed content enabled.
    private fun startWebViewConfigTimer() {
        val task = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's background thread, so the view-tree walk is posted
                // to the UI thread.
                runOnUiThread { enableMixedContent(window.decorView) }
            }
        }
        // First pass after 1000 ms, then every 2000 ms until onDestroy cancels the timer.
        timer.schedule(task, 1000, 2000)
    }

    private fun enableMixedContent(view: View) {
        // Depth-first walk. A WebView's own children are not visited. A view already set to the
        // mode is left alone, so the log line appears once per WebView.
        if (view is WebView) {
            try {
                if (view.settings.mixedContentMode != WebSettings.MIXED_CONTENT_ALWAYS_ALLOW) {
                    view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    Log.d("AJCapture", "Enabled mixed content for WebView: $view")
                }
            } catch (e: Exception) {
                Log.e("AJCapture", "Failed to set mixed content mode", e)
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                enableMixedContent(view.getChildAt(i))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        val customContent = intent.data?.getQueryParameter("custom_content")
        intent.data = null
        // A missing or empty parameter is ignored, and the reply callback does nothing.
        if (!customContent.isNullOrEmpty()) {
            Log.e("推送", "点击了")
            NativeToFlutter.api.onPushClicked(customContent) { }
        }
        super.onNewIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterToNativeApi.setUp(flutterEngine.dartExecutor.binaryMessenger, ChanelFlutterImpl(this))
        NativeToFlutter.setUp(flutterEngine.dartExecutor.binaryMessenger)
    }
}
