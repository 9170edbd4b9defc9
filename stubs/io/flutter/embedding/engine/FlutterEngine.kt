// Stand-in for the Flutter engine, which no registry here serves: it runs no Dart. Its messenger
// pair carries method calls in memory between the Android side and the Flutter side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without arguments here; the real FlutterEngine takes a Context and starts Flutter's native
 * runtime.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    inner class Plugins {
        fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger))
        }
    }
}

class DartExecutor {
    /** The Android side's end. */
    val binaryMessenger = BinaryMessenger()

    /** The Flutter side's end: what one end sends, the other end's handlers receive. */
    val dartMessenger = BinaryMessenger()

    init {
        binaryMessenger.peer = dartMessenger
        dartMessenger.peer = binaryMessenger
    }
}

/** Engines kept by id, so that an activity finds the one that the Flutter side started. */
class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine) {
        engines[id] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
