/*
 * Gives the two arrow drawable ids names outside the generated R class.
 */
package app.images

import com.zero.extraction.R

/** The reader's icons. */
object ReaderIcons {
    val arrowLeft = R.drawable.arrow_left
    val arrowRight = R.drawable.arrow_right
}
