// Stand-in for Flutter's method channels: the messenger keeps each channel's handler by name and delivers
// the Dart side's method calls to it, without any encoding, reporting what the handler answered.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Does the Dart side's part: calls [method] on [channel] and returns the answer, "success(value)" or "notImplemented". */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): String {
        val handler = handlers[channel] ?: return "no handler for $channel"
        var answer = "no answer"
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success($result)" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Lacks error(), which Flutter's Result has.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
