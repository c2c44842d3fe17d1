// Stand-in for the Flutter embedding's method channels, which no registry serves here. The Dart
// side's calls arrive as a MethodCall already decoded; no message codec is involved.
package io.flutter.plugin.common

/** Keeps each channel's handler by name and carries the Dart side's calls to it. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call on a channel with no handler is answered notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

/**
 * Flutter's argument throws ClassCastException when the arguments are neither null nor a map or
 * JSONObject; this one gives null.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under key, when the arguments are a map; else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
