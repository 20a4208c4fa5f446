// Stand-in for Flutter's engine and its Dart executor: no Dart VM runs, only the messenger that the Dart
// side's calls go through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's FlutterEngine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
