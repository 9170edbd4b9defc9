/*
 * Unit tests for ZipPageLoader on zips written by zipOf. They check which entries become pages and
 * in what order, how names are cleaned, how setRange is bounded, and which pages loadWindow and
 * loadAround fill. A page counts as loaded when its slot in a list of bytes is non-null, and
 * loaded() turns such a list into the indices of those slots.
 */
package app.images

import com.zero.extraction.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZipPageLoaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Entries p0.png to p(count-1).png, with a null extension list, which lets every entry
     * through.
     */
    private fun loader(count: Int) = ZipPageLoader(zipOf(folder.root, *Array(count) { "p$it.png" }).path, null)

    private fun List<ByteArray?>.loaded() = indices.filter { this[it] != null }

    @Test
    fun loadWindowReadsTheWindowAndSetRangeRejectsTooMuch() {
        val pages = loader(10)
        pages.setRange(3, 4)
        val window = pages.loadWindow()!!
        assertEquals(10, window.size)
        assertEquals((0..6).toList(), window.loaded())
        // The window is returned rather than stored, so extractedFilesList still has no loaded
        // slot afterwards.
        assertTrue(pages.extractedFilesList.loaded().isEmpty())
        // Ten pages allow at most 10, so 11 in the second argument is rejected.
        val error = assertThrows(Exception::class.java) { pages.setRange(0, 11) }
        assertTrue(error.message!!.startsWith("out of range error"))
    }

    @Test
    fun setRangeChecksOnlyUpperBounds() {
        val pages = loader(3)
        // A value equal to the page count of 3 is accepted in either argument, while 4 in the
        // first argument fails, just as 11 did for ten pages.
        pages.setRange(3, 3)
        assertThrows(Exception::class.java) { pages.setRange(4, 1) }
    }

    @Test
    fun entriesAreFilteredIgnoringCaseAndSortedByName() {
        val zip = zipOf(folder.root, "b.PNG", "notes.txt", "a.png", "C.jpg")
        // With no filter, all four entries stay, and plain string order puts "C.jpg" first because
        // 'C' sorts before 'a'.
        assertEquals("C.jpg", ZipPageLoader(zip.path, null).getCleanName(0))
        val pages = ZipPageLoader(zip.path, listOf("png"))
        // Matching ignores case, so "b.PNG" counts with the filter "png"; notes.txt and C.jpg are
        // dropped.
        assertEquals(2, pages.entryCount)
        assertEquals(listOf("a.png", "b.PNG"), listOf(0, 1).map(pages::getCleanName))
        // An empty list filters nothing, like null, so all four entries count.
        assertEquals(4, ZipPageLoader(zip.path, emptyList()).entryCount)
    }

    @Test
    fun loadAroundKeepsRangeBehindAndTwiceAheadAndFreesTheRest() {
        val pages = loader(10)
        pages.setRange(0, 2)
        pages.loadAround(5)
        // Around page 5 the slots 3 to 8 are loaded: two behind and three ahead.
        assertEquals((3..8).toList(), pages.extractedFilesList.loaded())
        pages.loadAround(0)
        // Around page 0 nothing lies behind, so only 0 to 3 remain and 4 to 8 are freed from the
        // earlier load.
        assertEquals((0..3).toList(), pages.extractedFilesList.loaded())
    }

    @Test
    fun cleanNamesLoseReleaseTagsAndBrackets() {
        val pages = ZipPageLoader(zipOf(folder.root, "[Scanlord] Vol 1 (Digital)/001.png").path, null)
        // Only the bracketed and parenthesised groups are removed. The spaces beside them and the
        // folder part stay, which gives the leading space.
        assertEquals(" Vol 1 /001.png", pages.getCleanName(0))
    }
}
