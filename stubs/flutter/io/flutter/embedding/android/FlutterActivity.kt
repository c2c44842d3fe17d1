// Stand-in for the Flutter embedding's FlutterActivity, which no registry serves here: the host's
// part only. It makes the engine, hands it to configureFlutterEngine and, when destroyed,
// lets the engine detach its plugins.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, this one runs no Dart entrypoint and shows no view;
        // the engine is only built and configured.
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /** Attaches the app's plugins through the registrant that Flutter's build writes, when there is one. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val registrant = try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
        } catch (e: ClassNotFoundException) {
            return
        }
        registrant.getMethod("registerWith", FlutterEngine::class.java).invoke(null, flutterEngine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
