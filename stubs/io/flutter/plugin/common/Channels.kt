// Stand-in for the Flutter engine's platform channels (the host program): the messenger keeps each
// channel's handler by its name, so the Dart side (the start, or a test) can call and listen.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, Any>()

    /** Dart side: calls [method] on channel [name], as the engine does, on the caller's thread. */
    fun invokeMethod(name: String, method: String, arguments: Map<String, Any?>?, result: MethodChannel.Result) =
        (handlers[name] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), result)

    /** Dart side: listens to the event channel [name]. */
    fun listen(name: String, sink: EventChannel.EventSink) =
        (handlers[name] as EventChannel.StreamHandler).onListen(null, sink)
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(code, message, details); this one lacks it.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this one has only success.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.handlers[name] = handler
    }
}
