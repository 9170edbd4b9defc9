// Stand-in for Flutter's method channels (see FlutterEngine.kt): no codec and no Dart. A call made
// on one end of a messenger pair reaches the handler set under the same channel name on the other
// end, with method and arguments unchanged, and that handler's answer comes back to the caller.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The other end of the pair. */
    lateinit var peer: BinaryMessenger
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    /** With no handler on the other end, [callback] is told that the method is not implemented. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val handler = messenger.peer.handlers[name]
        if (handler == null) {
            callback?.notImplemented()
            return
        }
        // Here the handler runs and answers within invokeMethod; the real channel encodes the call
        // and delivers the reply later, asynchronously.
        handler.onMethodCall(MethodCall(method, arguments), callback ?: object : Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {}
        })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}
