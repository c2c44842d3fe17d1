// Stand-in for the Flutter embedding's FlutterEngine, which no registry serves here: it holds the
// messenger that carries the Dart side's calls and the plugins attached to it. No Dart code runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(BinaryMessenger())

    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    fun destroy() = plugins.removeAll()
}

/** Holds the messenger that the Dart side's calls come through. */
class DartExecutor(val binaryMessenger: BinaryMessenger)

class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        // Unlike Flutter's registry, a second plugin of the same class is attached again rather
        // than ignored.
        attached += plugin
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
