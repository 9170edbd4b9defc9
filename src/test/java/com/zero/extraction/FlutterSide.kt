/*
 * Helpers shared by the reader tests. FlutterSide acts as the Dart end of the "updateReader"
 * channel through the engine's second messenger, zipOf writes books of images, and startReader,
 * destroyReaders and idle drive ReaderActivity through Robolectric. Creating a FlutterSide
 * replaces whatever engine is cached under "my_engine_id", so a reader started later talks to the
 * newest instance. The top-level started list is shared by every test and must be emptied by
 * destroyReaders after each one.
 */
package com.zero.extraction

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** The Flutter part's side: caches the engine and keeps every call that the reader sends. */
class FlutterSide {
    val engine = FlutterEngine()
    /**
     * Bound to the Dart end, so calls the reader makes on the engine's binaryMessenger arrive
     * here, and ask() reaches the handlers the reader set on that messenger.
     */
    private val channel = MethodChannel(engine.dartExecutor.dartMessenger, "updateReader")
    /**
     * Kept in arrival order; tests compare whole lists, so any unexpected call fails them.
     */
    val calls = mutableListOf<Pair<String, Any?>>()

    init {
        FlutterEngineCache.getInstance().put("my_engine_id", engine)
        // The result is never answered; each call is only recorded with its method and arguments.
        channel.setMethodCallHandler { call, _ -> calls += call.method to call.arguments }
    }

    /** Sends [method] to the reader: its answer, or "notImplemented". */
    fun ask(method: String): Any? {
        // ask relies on the handler answering before invokeMethod returns, as the in-memory
        // channel does. A handler that calls neither success nor notImplemented leaves null.
        var answer: Any? = null
        channel.invokeMethod(method, null, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }
}

/** A zip in [dir] holding a 40 x 40 PNG of its own colour under each name. */
fun zipOf(dir: File, vararg names: String): File {
    // Always named book.zip, so a second call in the same folder overwrites the first.
    val zip = File(dir, "book.zip")
    ZipOutputStream(zip.outputStream()).use { out ->
        names.forEachIndexed { i, name ->
            out.putNextEntry(ZipEntry(name))
            val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB)
            // Red steps by 50 per entry and wraps at 256: entries 0 to 5 get 0, 50, 100, 150, 200
            // and 250, and entry 6 gets 300 % 256 = 44.
            image.graphics.run { color = Color(i * 50 % 256, 90, 160); fillRect(0, 0, 40, 40) }
            // ImageIO.write leaves the stream open; the next putNextEntry, or the close at the end
            // of use, finishes the entry.
            ImageIO.write(image, "png", out)
        }
    }
    return zip
}

/** Starts the reader on [zip] as the Flutter part does, with [extras] beside the required ones. */
fun startReader(zip: File, vararg extras: Pair<String, Any>): ActivityController<ReaderActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), ReaderActivity::class.java)
        .putExtra("filePath", zip.path)
        .putStringArrayListExtra("extensions", arrayListOf("png", "jpg"))
        .putExtra("bannerADUnitId", "banner")
        .putExtra("nativeAdUnitId", "native")
    // Only Int and Boolean extras are handled; any other value fails the cast with
    // ClassCastException.
    for ((key, value) in extras) if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean)
    val controller = Robolectric.buildActivity(ReaderActivity::class.java, intent).create()
    // Android starts and shows only an activity that did not finish in onCreate; it destroys one that did.
    if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible().topActivityResumed(true)
    // Added even when the reader finished in onCreate and was destroyed just above; destroyReaders
    // skips it through its isDestroyed check.
    started += controller
    idle()
    return controller
}

/** Every reader started, to be destroyed after each test: AppCompat would recreate them on a theme change. */
val started = mutableListOf<ActivityController<ReaderActivity>>()

fun destroyReaders() {
    // Tears down in lifecycle order: pause, then stop, then destroy. Readers that a test or
    // startReader already destroyed are skipped.
    started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    // Emptied so that the next test starts with no reader from this one.
    started.clear()
}

/**
 * Runs every task due now on Robolectric's paused main looper; delayed tasks stay queued until the
 * clock is advanced.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
