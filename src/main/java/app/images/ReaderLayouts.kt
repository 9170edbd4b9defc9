/*
 * Re-exposes three layout resource ids from com.zero.extraction.R inside app.images.
 */
package app.images

import com.zero.extraction.R

/** The reader's layouts. */
object ReaderLayouts {
    val readerScreen = R.layout.reader_screen
    val inputDialog = R.layout.input_dialog
    val pageImage = R.layout.page_image
}
