/*
 * Robolectric tests of ReaderActivity. Each test starts the reader through startReader on a zip
 * from zipOf, then acts through menus, dialogs, buttons and touches. Each test checks views,
 * toasts, saved files and the calls recorded by a fresh FlutterSide. The shared book has five
 * entries; startReader passes only png and jpg, so notes.txt is dropped and four pages remain,
 * sorted a, b, c, d. Most actions post work, so helpers idle the main looper before anything is
 * read, and destroyReaders tears down every reader after each test.
 */
package com.zero.extraction

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * JUnit builds a new test instance for each test, so every test caches a fresh engine before
     * any reader starts and begins with an empty calls list.
     */
    private val flutter = FlutterSide()
    /**
     * Lazy, so the zip is written only after the TemporaryFolder rule has created its folder; a
     * plain initialiser would run at construction, before the rule does.
     */
    private val book by lazy { zipOf(folder.root, "c.png", "a.png", "notes.txt", "b.png", "d.jpg") }

    private val ReaderActivity.recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val ReaderActivity.pages get() = recyclerView.layoutManager as LinearLayoutManager
    private val ReaderActivity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)

    private fun ReaderActivity.select(id: Int) {
        // Runs the item as a tap would, through the reader's menu handling; the idle then lets any
        // effects it posts take place.
        toolbar.menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun ReaderActivity.menuTitle(id: Int): String {
        // Rebuilt first, so the title reflects state changed since the menu was last prepared.
        invalidateOptionsMenu()
        idle()
        return toolbar.menu.findItem(id).title.toString()
    }

    /** The dialog that the menu item [id] opens, shown, with [text] typed and its positive button tapped. */
    private fun ReaderActivity.answerDialog(id: Int, text: String): AlertDialog {
        select(id)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The !! fails the test at once if the dialog has no input field.
        dialog.findViewById<EditText>(R.id.inputField)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    private fun ReaderActivity.tap() {
        // A down followed at once by an up at the same point (50, 50), with no movement between
        // them.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 50f, 0))
        }
    }

    @After
    fun destroy() = destroyReaders()

    @Test
    fun opensTheMatchingEntriesFromCurrentIndexWithTitleAndTheme() {
        val reader = startReader(book, "currentIndex" to 2, "theme" to 1).get()
        // Five entries, but notes.txt matches neither png nor jpg, so four pages remain.
        assertEquals(4, reader.recyclerView.adapter!!.itemCount)
        // currentIndex 2 puts c.png first on screen.
        assertEquals(2, reader.pages.findFirstVisibleItemPosition())
        assertEquals("book.zip", reader.toolbar.title)
        // The night mode is a process-wide default, so it outlives this reader.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aZipWithoutPagesOrABrokenFileShowsFileErrorAndFinishes() {
        val broken = folder.newFile("broken.zip").apply { writeText("not a zip") }
        // A zip with no image, a file that is not a zip and a path with no file must all end the
        // same way.
        for (zip in listOf(zipOf(folder.root, "notes.txt"), broken, File(folder.root, "missing.zip"))) {
            // Each of these finishes in onCreate, so startReader destroys it at once.
            val reader = startReader(zip).get()
            assertEquals("File error", ShadowToast.getTextOfLatestToast())
            assertTrue(reader.isFinishing)
        }
    }

    @Test
    fun scrollingLoadsAroundTheFirstPageShowsTheIndicatorAndTellsFlutter() {
        val pages = (1..8).map { "p$it.png" }.toTypedArray()
        val reader = startReader(zipOf(folder.root, *pages), "currentIndex" to 3, "range" to 2).get()
        // Index 3 with range 2 loads pages 1 to 6: two behind and three ahead, as around page 5 in
        // ZipPageLoaderTest.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), reader.loadedPages())
        reader.recyclerView.scrollToPosition(5)
        idle()
        reader.recyclerView.smoothScrollBy(0, 10)
        // Around first page 5, the window would run from 3 to 8 but stops at 7, the last of the
        // eight pages.
        assertEquals(listOf(3, 4, 5, 6, 7), reader.loadedPages())
        val indicator = reader.findViewById<TextView>(R.id.pageIndicator)
        assertEquals(View.VISIBLE, indicator.visibility)
        assertEquals("5-6", indicator.text.toString())
        // updateIndex carries the adapter position, 5, not a 1-based page number.
        assertEquals("updateIndex" to 5, flutter.calls.first())
        // The indicator stays visible until the looper clock moves on by a second, which
        // idleMainLooper with a duration does and idle() does not.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, indicator.visibility)
    }

    private fun ReaderActivity.loadedPages(): List<Int> {
        // Reads the private extractor field by reflection, so renaming that field or changing its
        // type breaks these tests.
        val field = ReaderActivity::class.java.getDeclaredField("extractor").apply { isAccessible = true }
        val list = (field.get(this) as app.images.ZipPageLoader).extractedFilesList
        return list.indices.filter { list[it] != null }
    }

    @Test
    fun nextAndPreviousButtonsScrollOneScreen() {
        val reader = startReader(book).get()
        reader.findViewById<ImageView>(R.id.nextButton).performClick()
        // Advancing two seconds of looper time lets the time-based work started by the click
        // finish before the position is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, reader.pages.findFirstVisibleItemPosition())
        reader.findViewById<ImageView>(R.id.prevButton).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(0, reader.pages.findFirstVisibleItemPosition())
    }

    @Test
    fun tappingThePageHidesAndShowsTheToolbarAndBanner() {
        val reader = startReader(book).get()
        // The banner is found as the layout's last child, so any view added after it would break
        // this lookup.
        val banner = reader.findViewById<ConstraintLayout>(R.id.screenLayout).let { it.getChildAt(it.childCount - 1) }
        reader.tap()
        assertEquals(View.GONE, reader.toolbar.visibility)
        // The two are hidden in different ways: the toolbar becomes GONE, while the banner becomes
        // only INVISIBLE and keeps its space in the layout.
        assertEquals(View.INVISIBLE, banner.visibility)
        reader.tap()
        assertEquals(View.VISIBLE, reader.toolbar.visibility)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun switchingOrientationStaysOnThePage() {
        val reader = startReader(book, "currentIndex" to 2).get()
        reader.select(R.id.menuOrientation)
        assertEquals(RecyclerView.HORIZONTAL, reader.pages.orientation)
        assertEquals(2, reader.pages.findFirstVisibleItemPosition())
        // The value sent, 0, equals RecyclerView.HORIZONTAL, the orientation just switched to.
        assertEquals(listOf("switchReadingOrientation" to 0), flutter.calls)
        // menuTitle rebuilds the menu first, so the title names the switch the next tap would
        // make.
        assertEquals("Switch to Vertical Reading", reader.menuTitle(R.id.menuOrientation))
    }

    @Test
    fun switchingDirectionSwapsTheArrows() {
        // Starts with orientation 0, the same value that the orientation switch sends for
        // horizontal.
        val reader = startReader(book, "readingOrientation" to 0).get()
        reader.select(R.id.menuDirection)
        assertEquals(View.LAYOUT_DIRECTION_RTL, reader.recyclerView.layoutDirection)
        val prev = reader.findViewById<ImageView>(R.id.prevButton).drawable.constantState
        // Drawables loaded from one resource share a constant state, so comparing constantState
        // checks which arrow is shown without comparing pixels.
        assertEquals(reader.getDrawable(R.drawable.arrow_right)!!.constantState, prev)
        assertEquals(listOf("switchReadingDirection" to 1), flutter.calls)
    }

    @Test
    fun addingABookmarkSendsTheTypedName() {
        val reader = startReader(book).get()
        val dialog = reader.answerDialog(R.id.menuBookmark, "Chapter 1")
        // The typed text reaches Flutter unchanged as the argument.
        assertEquals(listOf("addBookMark" to "Chapter 1"), flutter.calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingTheCoverSendsTheShownPage() {
        val reader = startReader(book, "currentIndex" to 1).get()
        reader.select(R.id.menuSetCover)
        assertEquals("setCover", flutter.calls.single().first)
        // Index 1 is b.png in the sorted order. The expected bytes are read straight from the zip
        // entry, so the call must carry the file's exact bytes.
        val page = ZipFile(book).use { it.getInputStream(it.getEntry("b.png")).readBytes() }
        assertArrayEquals(page, flutter.calls.single().second as ByteArray)
        assertEquals("Front Cover Updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jumpingToAPageScrollsThere() {
        val reader = startReader(book).get()
        val dialog = reader.answerDialog(R.id.menuJumpToPage, "3")
        // The label shows the page count after a slash, so four pages give "/4".
        assertEquals("/4", dialog.findViewById<TextView>(R.id.pageCountLabel)!!.text.toString())
        // Typed page numbers are 1-based: "3" becomes position 2, which updateIndex reports before
        // jumpToPage is recorded.
        assertEquals(2, reader.pages.findFirstCompletelyVisibleItemPosition())
        assertEquals(listOf("updateIndex" to 2, "jumpToPage" to ""), flutter.calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theJumpDialogKeepsPagesOutsideOneToTheCount() {
        val reader = startReader(book).get()
        // 0 and 5 fall outside 1 to 4, and "x" is not a number. Each leaves an error on the field
        // and the dialog open.
        for (text in listOf("0", "5", "x")) {
            val dialog = reader.answerDialog(R.id.menuJumpToPage, text)
            assertNotNull(dialog.findViewById<EditText>(R.id.inputField)!!.error)
            assertTrue(dialog.isShowing)
            dialog.dismiss()
        }
        // A refused page still records jumpToPage once per attempt, but no updateIndex.
        assertEquals(List(3) { "jumpToPage" to "" }, flutter.calls)
    }

    @Test
    fun hidingNavigationButtons() {
        val reader = startReader(book).get()
        reader.select(R.id.menuNavigation)
        assertEquals(View.INVISIBLE, reader.findViewById<View>(R.id.prevButton).visibility)
        assertEquals(View.INVISIBLE, reader.findViewById<View>(R.id.nextButton).visibility)
        assertEquals(listOf("showNavigation" to false), flutter.calls)
        // The title now offers the opposite action.
        assertEquals("Show Navigation Buttons", reader.menuTitle(R.id.menuNavigation))
    }

    @Test
    fun savingTheImageWritesItIntoPictures() {
        val reader = startReader(book, "currentIndex" to 1).get()
        // Robolectric grants a permission only when told to, so this one is granted before the
        // menu item is chosen.
        shadowOf(reader.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        reader.select(R.id.menuSaveImage)
        @Suppress("DEPRECATION")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b.png")
        // A width of 40 shows that the file decodes as one of the zip's 40 x 40 pages.
        assertEquals(40, BitmapFactory.decodeFile(saved.path).width)
        assertEquals(listOf("savedImage" to null), flutter.calls)
    }

    @Test
    fun removingAdsClosesTheReader() {
        val reader = startReader(book).get()
        assertEquals(true, reader.toolbar.menu.findItem(R.id.menuRemoveAds).isVisible)
        reader.select(R.id.menuRemoveAds)
        assertEquals(listOf("removeAds" to null), flutter.calls)
        // One menu item both tells Flutter and finishes the reader.
        assertTrue(reader.isFinishing)
    }

    @Test
    fun closeAndBackTellFlutterAndDestroyClearsTheHandler() {
        val reader = startReader(book).get()
        reader.select(R.id.menuClose)
        assertTrue(reader.isFinishing)
        // A second reader on the same FlutterSide, so both finish calls land in one list.
        val controller = startReader(book)
        @Suppress("DEPRECATION")
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        assertEquals(listOf("finish" to null, "finish" to null), flutter.calls)
        controller.destroy()
        // After destroy, asking gives notImplemented, which shows that the reader removed its
        // handler from the Android end.
        assertEquals("notImplemented", flutter.ask("updateIndex"))
    }

    @Test
    fun flutterCallsAreAnswered() {
        // The answers below echo the starting extras: index 1, orientation 0 and direction 1.
        // showNavigation, which was not passed, answers true.
        startReader(book, "currentIndex" to 1, "readingOrientation" to 0, "readingDirection" to 1)
        assertEquals(1, flutter.ask("updateIndex"))
        assertEquals(0, flutter.ask("switchReadingOrientation"))
        assertEquals(1, flutter.ask("switchReadingDirection"))
        assertEquals(true, flutter.ask("showNavigation"))
        // setCover answers with the shown page's bytes, here b.png, which decodes 40 pixels wide.
        assertEquals(40, (flutter.ask("setCover") as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        assertEquals("Name", flutter.ask("addBookMark"))
        // The handler is still set, so this notImplemented comes from the reader's own handler for
        // a method it does not know.
        assertEquals("notImplemented", flutter.ask("unknown"))
    }

    @Test
    fun theBannerSitsAtTheBottomAndFollowsTheActivity() {
        val controller = startReader(book)
        val layout = controller.get().findViewById<ConstraintLayout>(R.id.screenLayout)
        val banner = layout.getChildAt(layout.childCount - 1) as AdView
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (banner.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)
        // The banner is constrained to the parent's bottom, and its bottom edge equals the
        // layout's height, so it sits flush at the bottom.
        assertEquals(layout.height, banner.bottom)
        controller.pause()
        // These flags show the reader forwarding its own pause, resume and destroy to the banner.
        assertTrue(banner.isPaused)
        controller.resume()
        assertFalse(banner.isPaused)
        controller.pause().stop().destroy()
        assertTrue(banner.isDestroyed)
    }
}
