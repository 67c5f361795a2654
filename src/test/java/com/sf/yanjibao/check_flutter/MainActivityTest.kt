/*
 * Drives MainActivity's channel handlers from JUnit under Robolectric: each call goes out through
 * send, and idleUntil pumps the main looper until a reply lands. Device state comes from shadows:
 * memory info, StatFs stats, build tags, the audio and Wi-Fi managers, and a SensorManager whose
 * listeners list shows which sensor checks are still registered. Sensor tests add a sensor by
 * type, start a check, feed events and read the first reply. JUnit makes a new instance per test,
 * so each test gets its own activity and shadows.
 */
package com.sf.yanjibao.check_flutter

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowStatFs

/** Each channel call goes through MainActivity's engine as the Dart side sends it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume; the controller is kept so that the teardown test can
     * pause, stop and destroy.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    private fun reply(method: String, arguments: Any? = null): Any? {
        val replies = activity.send(method, arguments)
        idleUntil { replies.isNotEmpty() }
        // single() fails if no reply arrived within idleUntil's 2000 ms default or if more than
        // one did, so each call must answer exactly once.
        return replies.single()
    }

    private fun addSensor(type: Int): Sensor = SensorBuilder.newBuilder().setType(type).build().also(sensors::addSensor)

    private fun sendEvent(sensor: Sensor, value: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build())

    @Test
    fun ramInfoIsTotalMemory() {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 6L shl 30 is 6 × 2^30 = 6442450944 bytes; the reply must be that Long unchanged.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
        assertEquals(6L shl 30, reply("ram_info"))
    }

    @Test
    fun romInfoIsTheDataPartitionSize() {
        val dataDirectory = Environment.getDataDirectory()
        // The arguments are 1000 total blocks, 400 free and 300 available; the expected reply is
        // total blocks times block size, so the free and available counts play no part.
        ShadowStatFs.registerStats(dataDirectory, 1000, 400, 300)
        assertEquals(1000 * StatFs(dataDirectory.path).blockSizeLong, reply("rom_info"))
    }

    @Test
    fun isRootFollowsTheBuildTags() {
        // Default tags give false; once the tag list includes test-keys the reply is true.
        assertEquals(false, reply("is_root"))
        ShadowBuild.setTags("release-keys,test-keys")
        assertEquals(true, reply("is_root"))
    }

    private fun lightReply(reading: Float?): Any? {
        // Reuses a light sensor from an earlier call in the same test, so calling lightReply twice
        // does not add a second sensor.
        val light = sensors.getSensorList(Sensor.TYPE_LIGHT).firstOrNull() ?: addSensor(Sensor.TYPE_LIGHT)
        val replies = activity.send("check_light")
        // With a null reading no event is sent, and the check must still reply false on its own
        // within idleUntil's timeout.
        if (reading != null) {
            // The light check registers on its own thread.
            idleUntil { sensors.listeners.isNotEmpty() }
            sendEvent(light, reading)
        }
        idleUntil { replies.isNotEmpty() }
        return replies.single()
    }

    @Test
    fun checkLightIsTrueOnAFirstReadingAboveZero() {
        assertEquals(true, lightReply(12.5f))
    }

    @Test
    fun checkLightIsFalseOnAZeroReadingOrNone() {
        assertEquals(false, lightReply(0f))
        assertEquals(false, lightReply(null))
        // The light thread lets its listener go just after it posts the reply.
        idleUntil { sensors.listeners.isEmpty() }
        // idleUntil also returns on timeout, so this assertion is what fails if a listener stays
        // registered.
        assertTrue(sensors.listeners.isEmpty())
    }

    private fun assertFirstEventReplies(type: Int, method: String) {
        val sensor = addSensor(type)
        val replies = activity.send(method)
        // The event is sent without waiting for a listener, unlike in lightReply, so these checks
        // must register before send returns.
        sendEvent(sensor, 1f)
        idleUntil { replies.isNotEmpty() }
        assertEquals(listOf(true), replies)
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun checkAccelerationIsTrueOnAnEvent() = assertFirstEventReplies(Sensor.TYPE_ACCELEROMETER, "check_acceleration")

    @Test
    fun checkCompassIsTrueOnAnEvent() = assertFirstEventReplies(Sensor.TYPE_MAGNETIC_FIELD, "check_compass")

    @Test
    fun checkGyroIsTrueOnAnEvent() = assertFirstEventReplies(Sensor.TYPE_GYROSCOPE, "check_gyro")

    @Test
    fun checksAreFalseWithoutTheSensor() {
        // No sensors are added here, so every check, check_distance included, must answer false
        // instead of waiting; the method name is the failure message.
        for (method in listOf("check_light", "check_acceleration", "check_compass", "check_gyro", "check_distance")) {
            assertEquals(method, false, reply(method))
        }
    }

    @Test
    fun checkDistanceIsTrueOnceTheValueDiffersFromTheFirst() {
        val proximity = addSensor(Sensor.TYPE_PROXIMITY)
        val replies = activity.send("check_distance")
        sendEvent(proximity, 5f)
        sendEvent(proximity, 5f)
        // Two equal readings of 5 must not reply; idling the looper flushes any posted reply
        // before the list is checked. The later 0 differs from the first reading, 5, and gives
        // true.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any?>(), replies)
        sendEvent(proximity, 0f)
        idleUntil { replies.isNotEmpty() }
        assertEquals(listOf(true), replies)
    }

    @Test
    fun aNewCheckDropsThePendingOne() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val gyroscope = addSensor(Sensor.TYPE_GYROSCOPE)
        val first = activity.send("check_acceleration")
        val second = activity.send("check_gyro")
        // Only one listener after two sends: the gyro check replaced the accelerometer one, which
        // never replies even when its sensor fires.
        assertEquals(1, sensors.listeners.size)
        sendEvent(accelerometer, 1f)
        sendEvent(gyroscope, 1f)
        idleUntil { second.isNotEmpty() }
        assertEquals(emptyList<Any?>(), first)
        assertEquals(listOf(true), second)
    }

    @Test
    fun changeSoundPlayerSwitchesTheSpeaker() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // false selects MODE_IN_COMMUNICATION with the speaker off, and true selects MODE_NORMAL
        // with it on; both calls reply true.
        assertEquals(true, reply("change_sound_player", listOf(false)))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(true, reply("change_sound_player", listOf(true)))
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Suppress("DEPRECATION")
    @Test
    fun isWifiEnableFollowsWifi() {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Both directions are checked, so the reply must follow the current Wi-Fi state each time.
        wifiManager.isWifiEnabled = true
        assertEquals(true, reply("is_wifi_enable"))
        wifiManager.isWifiEnabled = false
        assertEquals(false, reply("is_wifi_enable"))
    }

    @Test
    fun closingTheActivityUnregistersEveryListener() {
        addSensor(Sensor.TYPE_PROXIMITY)
        activity.send("check_distance")
        assertEquals(1, sensors.listeners.size)
        // check_distance got no event and is still pending; tearing the activity down must
        // unregister its listener.
        controller.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty())
    }
}
