/*
 * Connects a Flutter method channel to a set of device checks: total RAM and data-partition size,
 * root indicators, Wi-Fi state, audio output routing, and whether the accelerometer, magnetometer,
 * gyroscope, proximity and light sensors deliver readings. Incoming calls are routed by method
 * name in handleMethodCall. The accelerometer, compass, gyroscope and distance checks share one
 * pattern: clear every stored listener, keep the pending Result in a field, and answer from the
 * listener's first qualifying event through mainHandler. The light check instead runs on a single
 * worker thread and waits up to 500 ms for one reading. Root, RAM, ROM, Wi-Fi and audio calls
 * answer on the calling thread.
 */
package com.sf.yanjibao.check_flutter.plugin

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// 用于管理 Flutter 插件方法调用与 Android 系统能力之间的通信。
class FlutterPlugin(
    messenger: BinaryMessenger,
    private val activity: Activity,
) {
    /**
     * Every helper here answers with a Boolean. Success sends true and every failure path sends
     * false, so the Flutter side cannot tell a missing sensor from a failed registration, an
     * interrupt or an exception.
     */
    private object Replies {
        fun success(result: MethodChannel.Result) {
            result.success(true)
        }

        fun accelerationUnavailable(result: MethodChannel.Result) {
            result.success(false)
        }

        fun accelerationRegisterFailed(result: MethodChannel.Result) {
            result.success(false)
        }

        fun compassUnavailable(result: MethodChannel.Result) {
            result.success(false)
        }

        fun compassRegisterFailed(result: MethodChannel.Result) {
            result.success(false)
        }

        fun distanceUnavailable(result: MethodChannel.Result) {
            result.success(false)
        }

        /**
         * This is the only helper that takes a nullable Result. When it is null, nothing is sent.
         */
        fun distanceRegisterFailed(result: MethodChannel.Result?) {
            result?.success(false)
        }

        fun gyroUnavailable(result: MethodChannel.Result) {
            result.success(false)
        }

        fun gyroRegisterFailed(result: MethodChannel.Result) {
            result.success(false)
        }

        fun lightUnavailable(result: MethodChannel.Result) {
            result.success(false)
        }

        fun lightResult(result: MethodChannel.Result, hasReading: Boolean) {
            result.success(hasReading)
        }

        fun lightRegisterFailed(result: MethodChannel.Result) {
            result.success(false)
        }

        fun lightInterrupted(result: MethodChannel.Result) {
            result.success(false)
        }

        fun lightException(result: MethodChannel.Result) {
            result.success(false)
        }
    }

    private val logTag: String = "FlutterPlugin"
    /**
     * The Flutter side must open a channel with this exact name, and the method-name strings below
     * must match its invocations exactly.
     */
    private val channelName: String = "methodChannel"
    private val ramInfoMethod = "ram_info"
    private val romInfoMethod = "rom_info"
    private val isRootMethod = "is_root"
    private val checkLightMethod = "check_light"
    private val checkAccelerationMethod = "check_acceleration"
    private val checkDistanceMethod = "check_distance"
    private val checkCompassMethod = "check_compass"
    private val checkGyroMethod = "check_gyro"
    private val changeSoundPlayerMethod = "change_sound_player"
    private val isWifiEnableMethod = "is_wifi_enable"

    /**
     * The handler is attached in the init block below. That block runs after every property
     * declared above it is initialized, so a dispatched call never sees an unset sensorManager or
     * executor.
     */
    private val channel = MethodChannel(messenger, channelName)
    /**
     * A single thread means light measurements queue up and run one after another. Each one can
     * occupy the thread for up to 500 ms.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Sensor results are posted here so that Result methods run on the platform main thread, which
     * Flutter method channels expect.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sensorManager: SensorManager =
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Each listener/Result pair is in use only while a check is running. A non-null Result means
     * Flutter is still waiting. Clearing the Result without calling it means that call is never
     * answered.
     */
    private var accelerationListener: SensorEventListener? = null
    private var accelerationResult: MethodChannel.Result? = null
    private var gyroListener: SensorEventListener? = null
    private var gyroResult: MethodChannel.Result? = null
    private var compassListener: SensorEventListener? = null
    private var compassResult: MethodChannel.Result? = null
    private var distanceListener: SensorEventListener? = null
    private var distanceSensor: Sensor? = null
    private var distanceResult: MethodChannel.Result? = null
    /**
     * Holds the first proximity reading of the current distance check. Later readings are compared
     * against it.
     */
    private var lastDistanceValue: Float? = null

    init {
        channel.setMethodCallHandler(::handleMethodCall)
    }

    // 处理来自 Flutter 端的方法通道调用，并根据方法名分发到对应的处理函数。
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            ramInfoMethod -> getRamInfo(result)
            romInfoMethod -> getRomInfo(result)
            isRootMethod -> checkRoot(result)
            checkLightMethod -> checkLight(result)
            checkAccelerationMethod -> checkAcceleration(result)
            checkDistanceMethod -> checkDistance(result)
            checkCompassMethod -> checkCompass(result)
            checkGyroMethod -> checkGyro(result)
            changeSoundPlayerMethod -> {
                // The arguments must be a list whose first element is a Boolean, otherwise a cast
                // exception is thrown. For example, [true] switches to the speaker.
                val arguments = call.arguments as List<*>
                changeSoundPlayer(arguments[0] as Boolean, result)
            }
            isWifiEnableMethod -> checkWifiEnabled(result)
        }
    }

    // 切换扬声器与听筒输出模式。
    private fun changeSoundPlayer(
        isSpeakerOn: Boolean,
        result: MethodChannel.Result,
    ) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 启用或禁用扬声器
        audioManager.mode = if (isSpeakerOn) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = isSpeakerOn
        result.success(true)
    }

    // 检测设备加速度传感器，并通过回调返回可用性检测结果。
    private fun checkAcceleration(result: MethodChannel.Result) {
        // Any accelerometer, gyroscope, compass or distance check still pending is dropped here.
        // Its Result is set to null without a reply, so only one of these four checks waits at a
        // time.
        unregisterAllListeners()
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            mainHandler.post { Replies.accelerationUnavailable(result) }
            return
        }

        // The Result is stored before registering, so the first callback can find it.
        accelerationResult = result
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    // A null Result means this check was already answered or cleared by another
                    // check or reset. The listener then removes itself.
                    val pending = accelerationResult
                    if (pending == null) {
                        sensorManager.unregisterListener(this)
                        return
                    }
                    val sensorEvent = event ?: return
                    if (sensorEvent.sensor?.type != Sensor.TYPE_ACCELEROMETER) {
                        return
                    }
                    val values = sensorEvent.values ?: return
                    if (values.isEmpty()) {
                        return
                    }
                    // The first accelerometer event with at least one value answers true. The
                    // Result is cleared afterwards, so any event already queued takes the null
                    // path above.
                    mainHandler.post { Replies.success(pending) }
                    sensorManager.unregisterListener(this)
                    accelerationResult = null
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }

        accelerationListener = listener
        val registered =
            sensorManager.registerListener(
                listener,
                accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL,
            )

        if (!registered) {
            // The Result is copied before the field is cleared, so the posted reply still holds
            // it.
            val pending = accelerationResult
            mainHandler.post {
                if (pending != null) {
                    Replies.accelerationRegisterFailed(pending)
                }
            }
            accelerationResult = null
            accelerationListener = null
        }
    }

    // 检测设备罗盘传感器，并通过回调返回可用性检测结果。
    private fun checkCompass(result: MethodChannel.Result) {
        // Works the same way as the accelerometer check, but with the magnetic field sensor. The
        // first non-empty event answers true.
        unregisterAllListeners()
        val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (magnetometer == null) {
            mainHandler.post { Replies.compassUnavailable(result) }
            return
        }

        compassResult = result
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    val pending = compassResult
                    if (pending == null) {
                        sensorManager.unregisterListener(this)
                        return
                    }
                    val sensorEvent = event ?: return
                    if (sensorEvent.sensor?.type != Sensor.TYPE_MAGNETIC_FIELD) {
                        return
                    }
                    val values = sensorEvent.values ?: return
                    if (values.isEmpty()) {
                        return
                    }
                    mainHandler.post { Replies.success(pending) }
                    sensorManager.unregisterListener(this)
                    compassResult = null
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }

        compassListener = listener
        val registered =
            sensorManager.registerListener(
                listener,
                magnetometer,
                SensorManager.SENSOR_DELAY_NORMAL,
            )

        if (!registered) {
            val pending = compassResult
            mainHandler.post {
                if (pending != null) {
                    Replies.compassRegisterFailed(pending)
                }
            }
            compassResult = null
            compassListener = null
        }
    }

    // 检测设备距离传感器，并通过回调返回可用性检测结果。
    private fun checkDistance(result: MethodChannel.Result) {
        Log.d(logTag, "checkDistanceFun: 函数被调用，开始新的距离检测。")
        unregisterAllListeners()
        Log.d(logTag, "checkDistanceFun: 已清理先前的传感器检查。")

        // Stored in a field as well as a local. unregisterDistanceListener sets the field back to
        // null.
        distanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val proximitySensor = distanceSensor
        if (proximitySensor == null) {
            Log.w(logTag, "checkDistanceFun: 此设备上没有距离传感器。")
            mainHandler.post { Replies.distanceUnavailable(result) }
            return
        }
        Log.d(logTag, "checkDistanceFun: 找到距离传感器。")

        distanceResult = result
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    Log.v(logTag, "checkDistanceFun.onSensorChanged: 接收到事件。")
                    val pending = distanceResult
                    if (pending == null) {
                        Log.d(
                            logTag,
                            "checkDistanceFun.onSensorChanged: 没有活跃的回调。正在注销监听器。",
                        )
                        sensorManager.unregisterListener(this)
                        return
                    }

                    val sensorEvent = event ?: return
                    if (sensorEvent.sensor?.type != Sensor.TYPE_PROXIMITY) {
                        return
                    }

                    // The proximity sensor reports its distance in the first value.
                    val currentValue = sensorEvent.values[0]

                    Log.d(
                        logTag,
                        "checkDistanceFun.onSensorChanged: 当前值 = $currentValue, 上一个值 = $lastDistanceValue",
                    )

                    // Example: the events 5.0, 5.0, 0.0 store 5.0, then keep listening, then
                    // answer true on 0.0. If the reading never changes, for instance because
                    // nothing covers the sensor, no reply is sent until another check or reset
                    // clears the state.
                    if (lastDistanceValue == null) {
                        // 这是第一个事件，存储该值并等待下一个事件进行比较。
                        lastDistanceValue = currentValue
                        Log.d(
                            logTag,
                            "checkDistanceFun.onSensorChanged: 存储第一个值 $currentValue，等待下一次事件进行比较。",
                        )
                    } else {
                        // 这是后续事件，与最后保存的值进行比较。
                        if (currentValue != lastDistanceValue) {
                            // 值发生了变化。这证明了传感器的真实操作。
                            Log.i(
                                logTag,
                                "checkDistanceFun.onSensorChanged: 值已从 $lastDistanceValue 变为 $currentValue。报告 success(true)。",
                            )
                            mainHandler.post { Replies.success(pending) }
                            // Unregisters the listener and clears the Result and the stored
                            // baseline, so a later distance check starts without a previous value.
                            finishDistanceCheck()
                        } else {
                            // 值保持不变，不终止检查，保持监听器活跃以接收后续事件。
                            Log.d(
                                logTag,
                                "checkDistanceFun.onSensorChanged: 值 ($currentValue) 与上一个值相同。继续监听。",
                            )
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                    Log.d(logTag, "checkDistanceFun.onAccuracyChanged: 精度变为 $accuracy")
                }
            }

        distanceListener = listener
        Log.d(logTag, "checkDistanceFun: 正在注册距离传感器监听器。")
        val registered =
            sensorManager.registerListener(
                listener,
                proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL,
            )

        if (!registered) {
            Log.e(logTag, "checkDistanceFun: 注册距离传感器监听器失败。")
            val pending = distanceResult
            // The field is cleared before posting. unregisterDistanceListener then resets the
            // listener, sensor and baseline.
            distanceResult = null
            mainHandler.post { Replies.distanceRegisterFailed(pending) }
            unregisterDistanceListener()
        } else {
            // 注册成功。传感器现在处于活动状态。
            // checkDistance 函数现已完成其工作。它只需继续监听。
            // 回调（返回 Flutter）由 onSensorChanged 在检测到值变化时触发。
            Log.d(logTag, "checkDistanceFun: 距离传感器监听器注册成功。等待值的变化。")
        }
    }

    // 停止距离监控并清理距离检测相关的全部状态。
    private fun finishDistanceCheck() {
        // Delegates to the shared cleanup. Success and registration failure end the distance check
        // the same way.
        unregisterDistanceListener()
    }

    // 检测设备陀螺仪可用性，并在测量完成后返回最终结果。
    private fun checkGyro(result: MethodChannel.Result) {
        // Same pattern as the accelerometer check, but with the gyroscope. The first event with
        // non-empty values answers true.
        unregisterAllListeners()
        val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        if (gyroscope == null) {
            mainHandler.post { Replies.gyroUnavailable(result) }
            return
        }

        gyroResult = result
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    val pending = gyroResult
                    if (pending == null) {
                        sensorManager.unregisterListener(this)
                        return
                    }
                    val sensorEvent = event ?: return
                    if (sensorEvent.sensor?.type != Sensor.TYPE_GYROSCOPE) {
                        return
                    }
                    val values = sensorEvent.values ?: return
                    if (values.isEmpty()) {
                        return
                    }
                    mainHandler.post { Replies.success(pending) }
                    sensorManager.unregisterListener(this)
                    gyroResult = null
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }

        gyroListener = listener
        val registered =
            sensorManager.registerListener(
                listener,
                gyroscope,
                SensorManager.SENSOR_DELAY_NORMAL,
            )

        if (!registered) {
            val pending = gyroResult
            mainHandler.post {
                if (pending != null) {
                    Replies.gyroRegisterFailed(pending)
                }
            }
            gyroResult = null
            gyroListener = null
        }
    }

    // 异步检查环境光传感器是否可用，并在测量完成后返回最终结果。
    private fun checkLight(result: MethodChannel.Result) {
        // Does not call unregisterAllListeners. The light check uses only local state, so it runs
        // alongside any pending motion or distance check.
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (lightSensor == null) {
            mainHandler.post { Replies.lightUnavailable(result) }
            return
        }

        // measureLight blocks while it waits for a reading, so it runs on the executor instead of
        // the calling thread.
        executor.execute { measureLight(lightSensor, result) }
    }

    // 注销该插件注册的所有传感器监听。
    fun reset() {
        // Public entry for callers of this class. It drops any pending accelerometer, gyroscope,
        // compass or distance Result without answering it. A light measurement already running is
        // not affected.
        unregisterAllListeners()
    }

    // 检查系统属性中是否包含 test-keys，这通常表示非官方构建。
    private fun hasTestKeys(): Boolean {
        // Build.TAGS can be null, which counts as no test-keys.
        val tags = Build.TAGS
        return tags != null && tags.contains("test-keys")
    }

    // 检查常见的 su 可执行文件路径是否存在，从而快速判断是否可能已 Root。
    private fun hasSuFile(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
        )

        // Returns true on the first path that exists. Only existence is checked, not whether the
        // file can be executed.
        for (path in paths) {
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    // 通过执行 which 命令检测设备上是否存在 su 二进制。
    private fun hasSuCommand(): Boolean {
        var process: Process? = null
        try {
            // Runs which with su as its argument. Any line on standard output counts as found. Any
            // Throwable, including a missing which binary, gives false. The process is destroyed
            // in finally on every path.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            return bufferedReader.readLine() != null
        } catch (throwable: Throwable) {
            return false
        } finally {
            process?.destroy()
        }
    }

    // 停止全部通过该插件注册的传感器监听以避免资源泄漏。
    private fun unregisterAllListeners() {
        // Distance state is cleared through its own helper, which also resets the stored baseline
        // reading.
        unregisterDistanceListener()

        accelerationListener?.let(sensorManager::unregisterListener)
        accelerationListener = null
        accelerationResult = null

        gyroListener?.let(sensorManager::unregisterListener)
        gyroListener = null
        gyroResult = null

        compassListener?.let(sensorManager::unregisterListener)
        compassListener = null
        compassResult = null
    }

    // 专门清理距离传感器相关状态。
    private fun unregisterDistanceListener() {
        distanceListener?.let(sensorManager::unregisterListener)
        distanceListener = null
        distanceSensor = null
        distanceResult = null
        lastDistanceValue = null
    }

    // 检查设备当前是否已经获取 Root 权限。
    private fun checkRoot(result: MethodChannel.Result) {
        // The || operators short-circuit. The file probe runs only if test-keys is absent, and a
        // process is started only if no listed file exists.
        val isRooted = hasTestKeys() || hasSuFile() || hasSuCommand()
        result.success(isRooted)
    }

    // 返回设备的内存信息（RAM）。
    private fun getRamInfo(result: MethodChannel.Result) {
        // This answers directly on the calling thread rather than through mainHandler.
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem 返回总 RAM（所有应用可见）
        result.success(memoryInfo.totalMem)
    }

    // 返回设备数据分区的总存储大小（ROM）。
    private fun getRomInfo(result: MethodChannel.Result) {
        // Starts as the Int 0 and becomes a Long when totalBytes is read. Flutter receives an
        // integer either way, and 0 if StatFs throws.
        var size: Number = 0;
        try{
            // 1. 获取数据目录 (例如 /data)
            val storageDir: File = Environment.getDataDirectory()

            // 2. 创建 StatFs 对象
            // 2.1 StatFs 需要一个 File 或 Path 字符串来判断它在哪个文件系统上
            val stat = StatFs(storageDir.path)

            // 3. 获取总存储大小 (以字节为单位)

            // 如果你想获取可用空间，使用 stat.availableBytes
            size = stat.totalBytes;
        }catch (e:Exception){
            // 出错时返回 0
        }

        // 4. 返回给 Flutter
        result.success(size)
    }

    // 检查设备的 WiFi 是否已开启
    private fun checkWifiEnabled(result: MethodChannel.Result) {
        // The WifiManager is obtained from the application context rather than from the activity.
        val wifiManager =
            activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        result.success(wifiManager.isWifiEnabled)
    }

    // 执行环境光传感器读取，并通过主线程回调返回是否可用的结果。
    private fun measureLight(lightSensor: Sensor, result: MethodChannel.Result) {
        // The latch counts one reading. latestReading is written in the listener callback and read
        // only after await returns.
        val latch = CountDownLatch(1)
        var latestReading: Float? = null
        val listener =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    val sensorEvent = event ?: return
                    if (sensorEvent.sensor?.type != Sensor.TYPE_LIGHT) {
                        return
                    }
                    // 只捕获首次读数，避免多线程环境下的重复触发。
                    if (latch.count > 0L) {
                        latestReading = sensorEvent.values[0]
                        latch.countDown()
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }

        var registered = false
        try {
            // No Handler is passed, so events arrive on the main looper. Waiting here on the
            // executor thread does not block their delivery.
            registered =
                sensorManager.registerListener(
                    listener,
                    lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                )
            if (registered) {
                // await returns false if no event arrives within 500 ms.
                val completed = latch.await(500, TimeUnit.MILLISECONDS)
                // Only a reading above zero counts. For example, 12.5 lux gives true, while 0.0 in
                // darkness, or a timeout, gives false.
                val hasReading = completed && (latestReading ?: 0f) > 0f
                mainHandler.post { Replies.lightResult(result, hasReading) }
            } else {
                mainHandler.post { Replies.lightRegisterFailed(result) }
            }
        } catch (_: InterruptedException) {
            // Restores the thread's interrupt flag, which the interrupted await cleared.
            Thread.currentThread().interrupt()
            mainHandler.post { Replies.lightInterrupted(result) }
        } catch (_: Exception) {
            mainHandler.post { Replies.lightException(result) }
        } finally {
            // registered is set before awaiting, so the listener is removed even when the wait is
            // interrupted or an exception is thrown after registration.
            if (registered) {
                sensorManager.unregisterListener(listener, lightSensor)
            }
        }
    }
}
