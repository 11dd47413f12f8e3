package com.zennonix.ajcapture.bridge

import io.flutter.plugin.common.BinaryMessenger
import unnamed.NativeToFlutterApi

/**
 * Holds the single channel for calls from Android into Flutter.
 */
object NativeToFlutter {
    lateinit var api: NativeToFlutterApi
    fun setUp(binaryMessenger: BinaryMessenger){
        // Only the first messenger is kept; later calls to setUp are ignored.
        if (!::api.isInitialized){
            api = NativeToFlutterApi(binaryMessenger)
        }
    }
}
