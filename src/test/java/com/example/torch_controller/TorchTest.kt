/*
 * Checks Torch against Robolectric's shadow CameraManager. Each test builds a Torch on the
 * application context, drives toggle and release, and compares what the Torch reports with the
 * torch mode the shadow recorded for camera "0".
 */
package com.example.torch_controller

import android.content.Context
import android.hardware.camera2.CameraManager
import com.example.torch_controller.implementation.Torch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class TorchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)

    @Before
    fun addCamera() {
        // Runs before each test so that camera "0" exists in the shadow; every assertion reads the
        // torch mode by that id.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    @Test
    fun toggleSwitchesTheTorchOnThenOff() {
        val torch = Torch(context)
        assertTrue(torch.toggle())
        assertTrue(torch.isTorchOn())
        assertTrue(cameras.getTorchMode("0"))
        // toggle returns the new state: true after the first call, false after the second.
        assertFalse(torch.toggle())
        assertFalse(torch.isTorchOn())
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun releaseSwitchesOffOnlyATorchThatIsOn() {
        val torch = Torch(context)
        torch.toggle()
        torch.release()
        assertFalse(torch.isTorchOn())
        assertFalse(cameras.getTorchMode("0"))
        // A second release on a torch that is already off must leave the mode off and must not
        // throw.
        torch.release()
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun aFailedSwitchOffLeavesToggleAndIsTorchOnInAgreement() {
        val torch = Torch(context)
        torch.toggle()
        // With the camera gone, the next switch-off cannot reach it; the test requires only that
        // toggle's return value and isTorchOn agree, whichever way it went.
        cameras.removeCamera("0")
        val on = torch.toggle()
        assertEquals(on, torch.isTorchOn())
    }
}
