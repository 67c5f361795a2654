// Stand-in for Flutter's platform channels, which no registry serves. Messages travel as objects,
// not encoded bytes: a MethodCall one way, the result the other.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)?)

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?)
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let { { message, reply -> it.onMethodCall(message as MethodCall, Result(reply)) } },
        )
    }

    // How the Dart side sends a call; the result gets the reply.
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.send(name, MethodCall(method, arguments), callback::success)
    }
}
