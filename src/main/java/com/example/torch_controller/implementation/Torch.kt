/*
 * Controls the device flashlight through the camera service and keeps its on/off state in torchOn,
 * which changes only after setTorchMode succeeds. release turns the torch off by calling toggle
 * when it is on.
 */
package com.example.torch_controller.implementation

import android.content.Context
import android.hardware.camera2.CameraManager

import androidx.annotation.RequiresApi

import com.example.torch_controller.classes.BaseTorch

@RequiresApi
class Torch(context: Context) : BaseTorch() {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var torchOn = false
    /**
     * Read once at construction: the first camera id the service lists.
     */
    private val cameraId = cameraManager.cameraIdList[0]

    override fun isTorchOn(): Boolean {
        return torchOn
    }

    override fun toggle(): Boolean {
        if (!this.torchOn) {
            try {
                this.cameraManager.setTorchMode(this.cameraId, true)
                this.torchOn = true
                return true
            } catch (e: Exception){
                e.printStackTrace()
                return false
            }
        } else {
            try {
                this.cameraManager.setTorchMode(this.cameraId, false)
                this.torchOn = false
                return false
            } catch (e: Exception){
                e.printStackTrace()
                return true
            }
        }
    }

    override fun release() {
        if (this.torchOn) toggle()
    }
}
