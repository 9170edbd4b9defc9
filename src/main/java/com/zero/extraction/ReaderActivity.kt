/*
 * Shows the images inside a zip archive as scrollable pages in a RecyclerView and keeps a Dart
 * side informed over the "updateReader" method channel. onCreate reads the launch extras and opens
 * a ZipPageLoader that loads a window of pages around the current index. It then hands the
 * loader's extractedFilesList to PageAdapter. Scrolling, the jump dialog and the menu call
 * loadAround and report the index. Orientation, direction, navigation buttons, bookmarks, cover
 * and saved images are applied locally and also pushed with invokeMethod, while the channel
 * handler answers Dart's queries from the live layout state.
 */
package com.zero.extraction

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import app.images.ImagePlugin
import app.images.ImageSaver
import app.images.PageAdapter
import app.images.ReaderIcons
import app.images.ReaderLayouts
import app.images.ReaderMenus
import app.images.ReaderViewIds
import app.images.ZipPageLoader

import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

import java.io.IOException

/**
 * Most lateinit fields are assigned in onCreate. viewManager, viewAdapter, recyclerView and the
 * arrow icons are assigned only after the archive opens, and the channel handler and menu
 * callbacks read them.
 */
class ReaderActivity : AppCompatActivity() {
    private lateinit var extractor: ZipPageLoader
    private lateinit var filePath: String
    /**
     * 0-based page to open at, taken from the "currentIndex" extra; reset to 0 in onCreate when it
     * is at or past the entry count.
     */
    private var currentIndex: Int = 0
    /**
     * Window size given to setRange. The extra's default of 20 replaces this initial value, and it
     * is lowered to the entry count when smaller, so 20 with 12 images becomes 12.
     */
    private var range: Int = 10
    /**
     * 0 selects horizontal paging and any other value vertical; the extra defaults to 1, which
     * gives vertical. It is read only in onCreate.
     */
    private var readingOrientation = 0
    /**
     * Used only for horizontal paging: 0 gives LTR and any other value RTL.
     */
    private var readingDirection = 0
    private lateinit var channel: MethodChannel

    /**
     * 0 selects light mode and any other value night mode.
     */
    private var theme = 0
    /**
     * Gates all banner code. bannerADUnit and bannerParams are assigned only when this is true, so
     * each later use of bannerADUnit checks it first.
     */
    private var showADs = true
    /**
     * Tracks whether the prev/next arrows are visible. The navigation menu item flips it,
     * onPrepareOptionsMenu titles that item from it, and the handler returns it for
     * "showNavigation".
     */
    private var showNavigateButton = true
    private lateinit var extensions: ArrayList<String>

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: PageAdapter
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var toolbar: Toolbar
    private lateinit var bannerADUnitId: String
    private lateinit var nativeAdUnitId: String
    private var nativeAdInterval: Int = 20
    private lateinit var bannerADUnit: AdView
    private lateinit var prevIcon: ImageView
    private lateinit var nextIcon: ImageView
    private lateinit var screenLayout: ConstraintLayout
    /**
     * Pins the banner to the bottom, start and end of screenLayout, which centres a WRAP_CONTENT
     * view horizontally.
     */
    private lateinit var bannerParams: ConstraintLayout.LayoutParams


    /**
     * Reuses the page-input layout for free text, with the page-count label removed from the
     * layout. Whatever is typed, without checks, becomes the "addBookMark" argument.
     */
    private fun showAddBookmarkDialog() {
        val dialogView =
            LayoutInflater.from(this).inflate(ReaderLayouts.inputDialog, null)
        val tvTitle = dialogView.findViewById<TextView>(ReaderViewIds.pageCountLabel)
        val etPage = dialogView.findViewById<EditText>(ReaderViewIds.inputField)

        tvTitle.visibility = View.GONE
        etPage.hint = "Enter bookmark name"
        etPage.inputType = InputType.TYPE_CLASS_TEXT

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Add Bookmark")
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add", null)
            .create()

        // getButton returns the positive button only once the dialog is shown, so its click
        // listener is set here. A listener set on the button itself does not dismiss the dialog,
        // so dismiss is called explicitly.
        alertDialog.setOnShowListener {
            val goButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            goButton.setOnClickListener {
                channel.invokeMethod("addBookMark", etPage.text.toString())
                alertDialog.dismiss()
            }

        }
        alertDialog.show()
    }

    private fun toggleReadingOrientation() {
        // The page is captured before the orientation changes. It uses the first fully visible
        // item and falls back to the first partly visible one when none is fully visible.
        val page =
            if (viewManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) viewManager.findFirstCompletelyVisibleItemPosition() else viewManager.findFirstVisibleItemPosition()
        if (viewManager.orientation == RecyclerView.HORIZONTAL) {
            viewManager.orientation = RecyclerView.VERTICAL
            // Icons are reset only when switching to vertical. The horizontal branch keeps the
            // current icons, and layoutDirection is left unchanged.
            prevIcon.setImageResource(ReaderIcons.arrowLeft)
            nextIcon.setImageResource(ReaderIcons.arrowRight)
        } else {
            viewManager.orientation = RecyclerView.HORIZONTAL
        }
        // The captured page goes to the adapter before the refresh. The new orientation constant
        // is then sent so Dart can store it.
        viewAdapter.scrollToPage(page)
        viewAdapter.refresh()
        channel.invokeMethod("switchReadingOrientation", viewManager.orientation)
    }

    /**
     * Counterpart of showSystemBars; toggleToolbarAndAds calls one or the other depending on
     * toolbar visibility. With the transient-by-swipe behaviour, a swipe shows the bars only
     * briefly instead of leaving full screen.
     */
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and above
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            // Android 11 and below
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)      // hide status bar
        }
    }

    /**
     * Asks for a 1-based page and checks it against the adapter's item count. With 30 pages, "0",
     * "31" or "abc" set an error and keep the dialog open. "12" closes it, loads around index 11,
     * scrolls there and reports 11.
     */
    private fun showJumpToPageDialog() {
        // Inflate the custom layout
        val dialogView =
            LayoutInflater.from(this)
                .inflate(ReaderLayouts.inputDialog, null)
        val tvTitle = dialogView.findViewById<TextView>(ReaderViewIds.pageCountLabel)
        val etPage = dialogView.findViewById<EditText>(ReaderViewIds.inputField)

        // The count is read once when the dialog opens; the label and the check both use this
        // value.
        val totalPages = viewManager.itemCount
        tvTitle.text = "/$totalPages"

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Jump to Page")
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Go", null)
            .create()

        // The click listener goes on the shown button, as in the bookmark dialog, so invalid input
        // leaves the dialog open showing the error.
        alertDialog.setOnShowListener {
            val goButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            goButton.setOnClickListener {
                val input = etPage.text.toString().toIntOrNull()
                if (input == null || input <= 0 || input > totalPages) {
                    etPage.error = "Enter a valid index between 1 and $totalPages"
                } else {
                    alertDialog.dismiss()
                    // The loader is asked for the window around the target before the list scrolls
                    // there.
                    extractor.loadAround(input - 1)
                    viewManager.scrollToPosition(input - 1) // scroll to page
                    notifyIndexChanged(input - 1)
                }
                // Sent on every Go press, valid or not, with an empty argument.
                channel.invokeMethod("jumpToPage", "")

            }
        }

        alertDialog.show()
    }

    /**
     * Reports a 0-based index to Dart. The scroll listener and the jump dialog call it.
     */
    fun notifyIndexChanged(index: Int) {
        channel.invokeMethod("updateIndex", index)
        Log.d("updateIndex", "index is ${index}")
    }

    /**
     * Dart gets "finish" before the activity closes, as with the close menu item.
     */
    override fun onBackPressed() {
        channel.invokeMethod("finish", null)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Get engine
        val engine = FlutterEngineCache.getInstance().get("my_engine_id")!!

        // Register plugin and get messenger
        engine.plugins.add(ImagePlugin())
        val messenger = engine.dartExecutor.binaryMessenger

        // Create channel
        channel = MethodChannel(messenger, "updateReader")

        Log.d("channel", "${channel}")

        // Set handler
        channel.setMethodCallHandler { call, result ->
            val index =
                if (viewManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) viewManager.findFirstCompletelyVisibleItemPosition() else viewManager.findFirstVisibleItemPosition()

            // For each call the index is computed with the same fully/partly visible fallback. It
            // reads viewManager, which is assigned later in onCreate. The query names reply with
            // live state: the index, orientation constant, layoutDirection, navigation flag, the
            // current page's entry for "setCover" and the fixed "Name" for "addBookMark".
            // "finish", "removeAds", "savedImage" and "jumpToPage" send no reply, and any other
            // name gets notImplemented.
            when (call.method) {
                "updateIndex" -> {
                    result.success(index)
                }

                "switchReadingOrientation" -> {
                    result.success(viewManager.orientation)
                }

                "switchReadingDirection" -> {
                    result.success(recyclerView.layoutDirection)
                }

                "showNavigation" -> {
                    result.success(showNavigateButton)
                }

                "finish" -> {
                }

                "removeAds" -> {

                }

                "savedImage" -> {

                }

                "setCover" -> {
                    // The list's elements are nullable, as the !! in the save branch shows, so
                    // this reply can be null.
                    result.success(extractor.extractedFilesList[index])
                }

                "addBookMark" -> {
                    result.success("Name")
                }

                "jumpToPage" -> {

                }

                else -> result.notImplemented()
            }
        }

        // filePath, extensions and both ad unit ids use !!, so a missing extra throws here. The
        // other extras fall back to their defaults.
        filePath = intent.getStringExtra("filePath")!!
        currentIndex = intent.getIntExtra("currentIndex", 0)
        range = intent.getIntExtra("range", 20)
        readingOrientation = intent.getIntExtra("readingOrientation", 1)
        readingDirection = intent.getIntExtra("readingDirection", 0)
        theme = intent.getIntExtra("theme", 0)
        showADs = intent.getBooleanExtra("showADs", true)
        showNavigateButton = intent.getBooleanExtra("showNavigateButtons", true)
        extensions = intent.getStringArrayListExtra("extensions")!!
        bannerADUnitId = intent.getStringExtra("bannerADUnitId")!!
        nativeAdUnitId = intent.getStringExtra("nativeAdUnitId")!!
        nativeAdInterval = intent.getIntExtra("nativeAdInterval", 20)

        // The mode is set before setContentView so the layout inflates with it.
        // setDefaultNightMode applies process-wide to AppCompat activities.
        if (theme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        setContentView(ReaderLayouts.readerScreen)
        toolbar = findViewById(ReaderViewIds.toolbar)
        // The title is the last path segment: "/a/b/book.zip" becomes "book.zip". It is set
        // before setSupportActionBar, or the activity's own title replaces it.
        toolbar.title = filePath.split("/").last()
        setSupportActionBar(toolbar)

        Log.d("channel", "toolBar visibility is: ${toolbar.visibility}")
        screenLayout = findViewById(ReaderViewIds.screenLayout)

        // The banner is built in code and added to screenLayout only when ads are enabled. Its ad
        // request is sent right after MobileAds.initialize, whose completion callback is empty.
        if (showADs) {
            MobileAds.initialize(this) {}

            bannerADUnit = AdView(this)
            bannerADUnit.setAdSize(AdSize.BANNER)
            bannerADUnit.setAdUnitId(bannerADUnitId)

            val adRequest = AdRequest.Builder().build()
            bannerADUnit.loadAd(adRequest)

            bannerParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID           // bottom of parent
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID           // end of parent
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID           // start of parent
                }
            screenLayout.addView(bannerADUnit, bannerParams)
        }

        // Opening the archive, counting entries and loading the first window all happen inside
        // this try block, so an IOException from any of them ends the activity.
        try {
            // Open the loader with all supported extensions
            extractor = ZipPageLoader(
                filePath = filePath,
                extensions
            )

            val imageCount = extractor.entryCount
            // An archive with no matching images shows "File error" and finishes the activity.
            if (imageCount == 0) {
                Toast.makeText(this, "File error", Toast.LENGTH_SHORT).show()
                finish()
            }
            // Caps the window at the entry count: 12 images with range 20 gives range 12.
            if (imageCount < range) {
                range = extractor.entryCount
            }

            // A saved index at or past the entry count restarts at 0. For example, 30 images with
            // index 30 or 35 gives 0.
            if (currentIndex >= imageCount) {
                currentIndex = 0
            }

            // Setting the range of images to load around the desired index
            extractor.setRange(currentIndex, range)
            extractor.loadAround(currentIndex)

        } catch (e: IOException) {
            Log.d("channel", "ZipException is ${e.message}")
            Toast.makeText(this, "File error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        viewManager = LinearLayoutManager(this)
        // The adapter receives the loader's extractedFilesList, and the layout manager is set on
        // it so the adapter can use it.
        viewAdapter = PageAdapter(extractor.extractedFilesList)
        viewAdapter.layoutManager = viewManager

        recyclerView = findViewById<RecyclerView>(ReaderViewIds.recyclerView).apply {
            // Declares that the RecyclerView's own size does not depend on its items, so item
            // changes do not force a re-measure of the list.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        nextIcon = findViewById(ReaderViewIds.nextButton)
        prevIcon = findViewById(ReaderViewIds.prevButton)

        // scrollToPosition records a pending position that takes effect at the next layout, so
        // setting the orientation afterwards does not lose it.
        viewManager.scrollToPosition(currentIndex)
        // readingOrientation 0 with readingDirection 0 gives horizontal LTR, 0 with 1 horizontal
        // RTL, and 1 vertical with the layout's own icons.
        if (readingOrientation == 0) {
            viewManager.orientation = RecyclerView.HORIZONTAL
            if (readingDirection == 0) {
                recyclerView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                prevIcon.setImageResource(ReaderIcons.arrowLeft)
                nextIcon.setImageResource(ReaderIcons.arrowRight)
            } else {
                // In RTL the arrow images swap, so prev shows the right-pointing arrow.
                recyclerView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                prevIcon.setImageResource(ReaderIcons.arrowRight)
                nextIcon.setImageResource(ReaderIcons.arrowLeft)
            }
        } else {
            viewManager.orientation = RecyclerView.VERTICAL
        }

        if (!showNavigateButton) {
            prevIcon.visibility = View.INVISIBLE
            nextIcon.visibility = View.INVISIBLE
        }

        // Prev and next scroll by one full viewport along the current axis. Both deltas get the
        // same amount, and LinearLayoutManager scrolls only along its orientation. The prev button
        // uses negative amounts.
        prevIcon.setOnClickListener {
            val amount: Int =
                if (viewManager.orientation == RecyclerView.VERTICAL) recyclerView.height else recyclerView.width
            recyclerView.smoothScrollBy(-amount, -amount)
        }

        nextIcon.setOnClickListener {
            val amount: Int =
                if (viewManager.orientation == RecyclerView.VERTICAL) recyclerView.height else recyclerView.width
            recyclerView.smoothScrollBy(amount, amount)
        }

        // Fires when a drag starts or a fling begins settling, not when scrolling goes idle. Each
        // firing shows the indicator, loads the window around the first visible page and reports
        // its index.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    showPageIndicator()
                    val firstVisible =
                        if (viewManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) viewManager.findFirstCompletelyVisibleItemPosition() else viewManager.findFirstVisibleItemPosition()
                    extractor.loadAround(firstVisible)
                    notifyIndexChanged(firstVisible)
                }
            }
        })


        // A single tap toggles the toolbar, system bars and banner.
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                toggleToolbarAndAds()
                return true
            }
        }

        val gestureDetector = GestureDetector(this, gestureListener)
        // The detector's result is returned as the touch listener's result, and RecyclerView's own
        // touch handling runs only when that result is false.
        recyclerView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(ReaderMenus.readerMenu, menu)

        return true
    }

    /**
     * Clearing the handler stops Dart calls from reaching this activity. The banner is destroyed
     * only if it was created.
     */
    override fun onDestroy() {
        channel.setMethodCallHandler(null)
        if (showADs) {
            bannerADUnit.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            ReaderViewIds.menuOrientation -> {
                toggleReadingOrientation()
                true
            }

            // Flips layoutDirection and the arrow images together, refreshes the adapter and
            // reports the new direction. onPrepareOptionsMenu shows this item only for horizontal
            // paging.
            ReaderViewIds.menuDirection -> {
                if (recyclerView.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                    recyclerView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    prevIcon.setImageResource(ReaderIcons.arrowRight)
                    nextIcon.setImageResource(ReaderIcons.arrowLeft)
                } else {
                    recyclerView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                    prevIcon.setImageResource(ReaderIcons.arrowLeft)
                    nextIcon.setImageResource(ReaderIcons.arrowRight)
                }
                viewAdapter.refresh()
                channel.invokeMethod("switchReadingDirection", recyclerView.layoutDirection)
                true
            }

            ReaderViewIds.menuBookmark -> {
                showAddBookmarkDialog()

                true
            }

            // Sends the current page's entry to Dart as the cover. The toast appears as soon as
            // the call is sent, without waiting for a result.
            ReaderViewIds.menuSetCover -> {
                val firstVisible =
                    if (viewManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) viewManager.findFirstCompletelyVisibleItemPosition() else viewManager.findFirstVisibleItemPosition()

                channel.invokeMethod("setCover", extractor.extractedFilesList[firstVisible])
                Log.d("setting cover", "index is ${firstVisible}")
                Toast.makeText(this, "Front Cover Updated", Toast.LENGTH_SHORT).show()
                true
            }

            ReaderViewIds.menuJumpToPage -> {
                showJumpToPageDialog()

                true
            }

            // Flips arrow visibility from the old flag value, then flips the flag and reports the
            // new one.
            ReaderViewIds.menuNavigation -> {
                if (showNavigateButton) {
                    prevIcon.visibility = View.INVISIBLE
                    nextIcon.visibility = View.INVISIBLE
                } else {
                    prevIcon.visibility = View.VISIBLE
                    nextIcon.visibility = View.VISIBLE
                }
                showNavigateButton = !showNavigateButton
                channel.invokeMethod("showNavigation", showNavigateButton)
                true
            }

            // Permission request code 123. When WRITE_EXTERNAL_STORAGE is held, the first partly
            // visible page is decoded and saved under the loader's cleaned name for that index.
            // Note that this is not the fully visible page used by the other actions.
            ReaderViewIds.menuSaveImage -> {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    123
                )
                if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        123
                    )
                } else {
                    val firstVisible =
                        viewManager.findFirstVisibleItemPosition()

                    // The !! throws if that page's bytes are not loaded. decodeByteArray returns
                    // null for data it cannot decode, and bitmap!! then throws.
                    val imageBytes = extractor.extractedFilesList[firstVisible]!!

                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    ImageSaver().save(
                        bitmap!!, extractor.getCleanName(firstVisible),
                        this
                    )

                    channel.invokeMethod("savedImage", null)
                }
                true
            }

            // Tells Dart to remove ads, then closes the reader; the handler's "removeAds" branch
            // does nothing.
            ReaderViewIds.menuRemoveAds -> {
                channel.invokeMethod("removeAds", null)
                finish()
                true
            }

            ReaderViewIds.menuClose -> {
                channel.invokeMethod("finish", null)
                finish()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The banner is paused and resumed with the activity only when it exists.
     */
    override fun onPause() {
        super.onPause()
        if (showADs) bannerADUnit.pause()
    }

    /**
     * Runs before the menu is shown, so titles reflect the current state. The direction item is
     * hidden in vertical mode, and "remove ads" appears only while ads are shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)
        val isHorizontal = viewManager.orientation == RecyclerView.HORIZONTAL

        val directionItem = menu?.findItem(ReaderViewIds.menuDirection)
        directionItem?.isVisible = isHorizontal

        if (recyclerView.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            directionItem?.title = "Switch to Right to Left Reading"
        } else {
            directionItem?.title = "Switch to Left to Right Reading"
        }

        val orientationItem = menu?.findItem(ReaderViewIds.menuOrientation)
        if (isHorizontal) {
            orientationItem?.setTitle("Switch to Vertical Reading")
        } else orientationItem?.setTitle("Switch to Horizontal Reading")

        val navButton = menu?.findItem(ReaderViewIds.menuNavigation)
        if (showNavigateButton) {
            navButton?.setTitle("Hide Navigation Buttons")
        } else {
            navButton?.setTitle("Show Navigation Buttons")
        }

        val removeAdsBtn = menu?.findItem(ReaderViewIds.menuRemoveAds)
        removeAdsBtn?.isVisible = showADs

        return true
    }

    override fun onResume() {
        super.onResume()
        if (showADs) bannerADUnit.resume()
    }

    /**
     * The banner uses INVISIBLE and keeps its space, while the toolbar uses GONE and frees it. The
     * system bars follow the toolbar, hidden when it hides and shown when it shows.
     */
    private fun toggleToolbarAndAds() {
        if (showADs) {
            if (bannerADUnit.visibility == View.VISIBLE) {
                bannerADUnit.visibility = View.INVISIBLE
            } else {
                bannerADUnit.visibility = View.VISIBLE
            }
        }

        if (toolbar.visibility == View.VISIBLE) {
            toolbar.visibility = View.GONE
            hideSystemBars()
        } else {
            toolbar.visibility = View.VISIBLE
            showSystemBars()
        }
    }

    /**
     * On older versions, setting 0 clears every flag that hideSystemBars set.
     */
    private fun showSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
                show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = 0
        }
    }

    /**
     * Positions come from the layout manager and can cover more than one page while they are
     * partly visible.
     */
    fun showPageIndicator() {
        val firstVisible = viewManager.findFirstVisibleItemPosition()
        val lastVisible = viewManager.findLastVisibleItemPosition()

        // Positions are 0-based and pages 1-based. Positions 4 and 5 visible shows "5-6";
        // NO_POSITION (nothing laid out) shows 1.
        val startPage = if (firstVisible != RecyclerView.NO_POSITION) firstVisible + 1 else 1
        val endPage = if (lastVisible != RecyclerView.NO_POSITION) lastVisible + 1 else 1

        // Equal bounds show one number, so only position 7 visible gives "8".
        val pageText = if (startPage == endPage) "$startPage" else "$startPage-$endPage"

        val pageIndicator = findViewById<TextView>(ReaderViewIds.pageIndicator)

        pageIndicator.text = pageText
        pageIndicator.visibility = View.VISIBLE

        // Auto-hide after 1 seconds
        pageIndicator.postDelayed({
            pageIndicator.visibility = View.INVISIBLE
        }, 1000)
    }
}
