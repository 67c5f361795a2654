package com.example.torch_controller.classes

/**
 * Torch contract; toggle and isTorchOn report the same on/off state.
 */
abstract class BaseTorch {
    abstract fun release()
    // Switches the torch and returns whether it is on afterwards
    abstract fun toggle(): Boolean
    abstract fun isTorchOn(): Boolean
}
