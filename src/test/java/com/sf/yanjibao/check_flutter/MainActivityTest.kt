package com.sf.yanjibao.check_flutter

import android.app.ActivityManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each channel call goes through MainActivity's engine as the Dart side sends it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun reply(method: String, arguments: Any? = null): Any? {
        val replies = activity.send(method, arguments)
        idleUntil { replies.isNotEmpty() }
        return replies.single()
    }

    @Test
    fun ramInfoIsTotalMemory() {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
        assertEquals(6L shl 30, reply("ram_info"))
    }
}
