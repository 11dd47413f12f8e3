// Stands in for the Flutter engine's plug-in registry: the plug-ins attached to one engine, at
// most one per class.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plug-in; one whose class is already attached is ignored. */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches every attached plug-in. */
    void removeAll();
}
