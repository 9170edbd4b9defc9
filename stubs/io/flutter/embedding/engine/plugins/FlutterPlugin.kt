// Stand-in for Flutter's plugin interface (see FlutterEngine.kt).
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

/**
 * The real interface also requires onDetachedFromEngine.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
