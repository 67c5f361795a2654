// Stand-in for the Flutter embedding, which no registry serves: a headless fragment that creates
// the engine when it attaches, as the real one does. It draws nothing and runs no Dart code.
package io.flutter.embedding.android

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    val flutterEngine: FlutterEngine?
        get() = (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as FlutterFragment?)?.flutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Asynchronous, so the subclass's onCreate has run before the fragment attaches.
            supportFragmentManager.beginTransaction().add(FlutterFragment(), FRAGMENT_TAG).commit()
        }
    }

    private companion object {
        const val FRAGMENT_TAG = "flutter_fragment"
    }
}

class FlutterFragment : Fragment() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        flutterEngine = FlutterEngine()
    }
}
