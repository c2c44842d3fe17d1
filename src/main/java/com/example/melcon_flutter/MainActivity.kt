/*
 * Lets Dart code fetch the raw bytes of a bundled Android asset over a Flutter method channel.
 * configureFlutterEngine registers the channel, and handleMethodCall answers only the
 * "getPADAsset" method.
 */
package com.example.melcon_flutter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {

    private val channelName = "com.fenrenix.nativeBridge"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                handleMethodCall(this, call, result)
            }
    }

    private fun handleMethodCall(
        context: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "getPADAsset") {
            val assetManager = context.context.applicationContext.assets
            val assetName: String? = call.argument("assetName")
            // A missing "assetName" argument leaves the stream null, so Dart receives null rather
            // than bytes.
            val istr = if (assetName != null) assetManager.open(assetName) else null

            if (istr != null) {
                // `use` closes the stream once all bytes are read, and the byte array goes back to
                // Dart as a single reply.
                result.success(istr.use { it.readBytes() })
            }
            else
                result.success(null)
        }
    }
}
