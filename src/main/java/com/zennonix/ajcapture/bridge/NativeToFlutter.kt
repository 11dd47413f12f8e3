package com.zennonix.ajcapture.bridge

import io.flutter.plugin.common.BinaryMessenger
import unnamed.NativeToFlutterApi

/**
 * Holds the single channel for calls from Android into Flutter.
 */
object NativeToFlutter {
    lateinit var api: NativeToFlutterApi
    fun setUp(binaryMessenger: BinaryMessenger){
        // Each new engine's messenger replaces the last one, so calls reach the engine now running.
        api = NativeToFlutterApi(binaryMessenger)
    }
}
