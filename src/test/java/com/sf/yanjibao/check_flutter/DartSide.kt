package com.sf.yanjibao.check_flutter

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side. Each call named in
 * -Dcalls (`method`, or `method=true` for the arguments [true]) goes through the engine's messenger
 * on methodChannel, and its reply is printed.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (call in System.getProperty("calls", "").split(',').filter(String::isNotBlank)) {
            val method = call.substringBefore('=')
            val arguments = if ('=' in call) listOf(call.substringAfter('=').toBoolean()) else null
            val replies = activity.send(method, arguments)
            idleUntil { replies.isNotEmpty() }
            println(if (replies.isEmpty()) "$method -> no reply" else "$method -> ${replies[0]}")
        }
    }
}

/** Sends a call the way the Dart side does; the list gets each reply as it comes. */
fun MainActivity.send(method: String, arguments: Any? = null): List<Any?> {
    val replies = mutableListOf<Any?>()
    MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "methodChannel")
        .invokeMethod(method, arguments) { replies.add(it) }
    return replies
}

/** Runs the main looper until [done] holds or [timeoutMillis] pass; the light check needs 500 ms. */
fun idleUntil(timeoutMillis: Long = 2000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) return
        Thread.sleep(10)
    }
}
