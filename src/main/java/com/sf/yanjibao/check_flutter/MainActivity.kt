/*
 * Hosts the Flutter UI and, when a fragment attaches, creates a FlutterPlugin from the engine's
 * binary messenger and this activity, then resets that plugin on destroy. The activity field is
 * set in onCreate and must hold a value before a fragment attaches.
 */
package com.sf.yanjibao.check_flutter

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.sf.yanjibao.check_flutter.plugin.FlutterPlugin

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

class MainActivity: FlutterFragmentActivity() {


    private lateinit var activity: Activity

    private lateinit var flutterPlugin: FlutterPlugin

    override fun onAttachFragment(fragment: Fragment) {
        // The !! throws if the engine is still null at this point.
        val binaryMessenger: BinaryMessenger = flutterEngine!!.dartExecutor.binaryMessenger
        flutterPlugin = FlutterPlugin(binaryMessenger,activity)
        super.onAttachFragment(fragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
    }


    override fun onDestroy() {
         flutterPlugin.reset()
        super.onDestroy()
    }


}
