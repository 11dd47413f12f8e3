package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine; FlutterActivity finds and runs it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.volcengine.bd_file_upload.BdFileUploadPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bd_file_upload, com.volcengine.bd_file_upload.BdFileUploadPlugin", e);
    }
  }
}
