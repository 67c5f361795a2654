// Stand-in for the Flutter engine's Dart executor, which no registry serves: its messenger hands
// each message, in process, to the handler set on the channel of that name, and passes the
// handler's reply back to the sender.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)?) {
        handlers[channel]?.invoke(message) { reply -> callback?.invoke(reply) }
    }

    override fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
