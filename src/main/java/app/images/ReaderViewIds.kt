/*
 * Re-exposes view and menu-item ids from com.zero.extraction.R, so code in app.images can refer to
 * them through one object. Each value is the same Int as its R.id field and is read when the
 * object is first used. The menu ids start after the blank line.
 */
package app.images

import com.zero.extraction.R

/** The ids of the reader's views and menu items. */
object ReaderViewIds {
    val toolbar = R.id.toolbar
    val screenLayout = R.id.screenLayout
    val recyclerView = R.id.recyclerView
    val prevButton = R.id.prevButton
    val nextButton = R.id.nextButton
    val pageIndicator = R.id.pageIndicator
    val pageCountLabel = R.id.pageCountLabel
    val inputField = R.id.inputField

    val menuOrientation = R.id.menuOrientation
    val menuDirection = R.id.menuDirection
    val menuBookmark = R.id.menuBookmark
    val menuSetCover = R.id.menuSetCover
    val menuJumpToPage = R.id.menuJumpToPage
    val menuNavigation = R.id.menuNavigation
    val menuSaveImage = R.id.menuSaveImage
    val menuRemoveAds = R.id.menuRemoveAds
    val menuClose = R.id.menuClose
}
