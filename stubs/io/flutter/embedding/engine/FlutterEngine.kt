// Stand-in for the Flutter engine, which no registry serves: it holds only the Dart executor,
// whose messenger carries the channel messages in process.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
