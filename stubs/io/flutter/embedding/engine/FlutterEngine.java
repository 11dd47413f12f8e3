// Stands in for the Flutter engine: its messenger (through getDartExecutor()) and the plug-ins
// attached to it. Adding a plug-in calls its onAttachedToEngine with the application context and
// the messenger; removing it, or destroying the engine, calls onDetachedFromEngine.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private static final String TAG = "FlutterEngine";
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    /**
     * Unlike the real constructor, this one loads and attaches no native Flutter engine; it only
     * builds the plug-in binding.
     */
    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches all plug-ins. */
    public void destroy() {
        // Unlike the real engine's destroy, this releases nothing native, and the Dart executor
        // stays usable.
        plugins.removeAll();
    }

    private static final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> attached = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (attached.containsKey(plugin.getClass())) {
                Log.w(TAG, "Plug-in already attached, ignored: " + plugin.getClass().getName());
                return;
            }
            attached.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return attached.containsKey(pluginClass);
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : new ArrayList<>(attached.values())) {
                attached.remove(plugin.getClass());
                plugin.onDetachedFromEngine(binding);
            }
        }
    }
}
