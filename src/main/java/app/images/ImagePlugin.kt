/*
 * A plugin whose attachment to an engine does nothing: it registers no channel and no handler.
 */
package app.images

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The app's plugin, added to the cached engine when the reader opens.
 */
class ImagePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
