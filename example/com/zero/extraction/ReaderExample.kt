/*
 * Runs the reader once under Robolectric with real native drawing and prints what it finds. The
 * engine is cached and the "updateReader" handler is set before the activity is built, so calls
 * made while the reader is created are already printed. The lifecycle is driven in two stages:
 * create() alone first, then the remaining steps only if the reader did not finish there. After
 * the main looper is idled, the laid-out views are read, the decor view is drawn into a bitmap,
 * and Back is pressed.
 */
package com.zero.extraction

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: does the Flutter part's share of opening the reader on the zip given as -Dzip=PATH,
 * prints what the screen shows and every call the reader sends, writes the screen as a PNG, and
 * closes the reader with Back.
 * Run by the README's start command only; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderExample {
    @Test
    fun start() {
        // System.getProperty gives null when -Dzip is not set, so error() stops the run with this
        // message before any engine or activity exists.
        val zip = File(System.getProperty("zip") ?: error("give the zip of images as -Dzip=PATH"))
        val engine = FlutterEngine()
        FlutterEngineCache.getInstance().put("my_engine_id", engine)
        // The handler never answers through its result and only prints. Byte-array arguments are
        // printed as their size rather than as the array's default toString.
        MethodChannel(engine.dartExecutor.dartMessenger, "updateReader").setMethodCallHandler { call, _ ->
            val argument = call.arguments
            println("call: ${call.method} ${if (argument is ByteArray) "${argument.size} bytes" else argument}")
        }

        val intent = Intent(RuntimeEnvironment.getApplication(), ReaderActivity::class.java)
            .putExtra("filePath", zip.absolutePath)
            .putStringArrayListExtra("extensions", arrayListOf("jpg", "jpeg", "png", "gif", "webp"))
            .putExtra("bannerADUnitId", "banner-unit")
            .putExtra("nativeAdUnitId", "native-unit")
        // Only onCreate runs here; start and the later callbacks wait for the isFinishing check
        // below.
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, intent).create()
        // Android starts and shows only an activity that did not finish in onCreate; it destroys one that did.
        if (controller.get().isFinishing) {
            // getTextOfLatestToast is null when no toast was shown.
            println("finished: ${ShadowToast.getTextOfLatestToast()}")
            controller.destroy()
            return
        }
        // Each controller step runs one lifecycle callback in Android's order, and
        // topActivityResumed(true) marks the reader as the top resumed activity.
        val activity = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get()
        // Robolectric's paused main looper runs posted work only when idled; without this, the
        // views read below could still be waiting on work queued during start-up.
        shadowOf(Looper.getMainLooper()).idle()

        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        println("title: ${activity.findViewById<Toolbar>(R.id.toolbar).title}")
        println("pages: ${recyclerView.adapter?.itemCount}")
        // Maps each attached child back to its adapter position, so only pages that currently have
        // a view appear, not every page of the adapter.
        println("positions laid out: ${(0 until recyclerView.childCount).map { recyclerView.getChildAdapterPosition(recyclerView.getChildAt(it)) }}")

        val screen = activity.window.decorView
        // Needs a laid-out decor view: createBitmap rejects a width or height of 0.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // draw() renders the whole view tree onto the canvas, and NATIVE graphics mode turns that
        // into real pixels.
        screen.draw(Canvas(bitmap))
        // This path is relative to the working directory, and the target folder must already exist
        // because outputStream() does not create parent folders.
        val png = File("target/reader-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")

        // Back, as a person leaves the reader: the reader tells the Flutter side "finish".
        @Suppress("DEPRECATION")
        activity.onBackPressed()
    }
}
