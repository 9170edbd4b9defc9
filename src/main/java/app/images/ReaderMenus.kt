/*
 * Re-exposes the reader menu's resource id from com.zero.extraction.R.
 */
package app.images

import com.zero.extraction.R

/** The reader's menus. */
object ReaderMenus {
    val readerMenu = R.menu.reader_menu
}
