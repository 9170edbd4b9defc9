/*
 * Shows each page's encoded image bytes as a decoded bitmap in a RecyclerView item. Each ImageView
 * is sized according to the scroll direction of the assigned layoutManager. The caller must set
 * layoutManager; while it is null, binding uses the horizontal sizing and scrollToPage only
 * rebinds.
 */
package app.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PageAdapter(private val myDataset: List<ByteArray?>) :
    RecyclerView.Adapter<PageAdapter.PageViewHolder>() {

    class PageViewHolder(val imageView: ImageView):
        RecyclerView.ViewHolder(imageView)

    var layoutManager:LinearLayoutManager? =  null
    override fun getItemCount(): Int = myDataset.size
    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // Bytes are decoded again on every bind, with no caching. The slot at position must hold
        // bytes, so positions whose slots were set to null must not be bound.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(myDataset[position]!!, 0, myDataset[position]!!.size)
        holder.imageView.setImageBitmap(bitmap)
        // A null layoutManager compares unequal to VERTICAL and takes the else branch. Vertical
        // sizing fills the width and keeps the aspect ratio; horizontal sizing fills the height
        // and stretches with FIT_XY.
        if (layoutManager?.orientation==LinearLayoutManager.VERTICAL){
        holder.imageView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }else {
            holder.imageView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            holder.imageView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.imageView.scaleType = ImageView.ScaleType.FIT_XY

        }
        // The layout params are changed in place on a possibly recycled view, so a new layout pass
        // is requested for the sizes to apply.
        holder.imageView.requestLayout()

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PageViewHolder {
        // Passing false lets RecyclerView attach the view itself. The cast requires the inflated
        // root to be an ImageView.
        val imageLayout = LayoutInflater.from(parent.context)
            .inflate(
                ReaderLayouts.pageImage,
                parent,
                false
            ) as ImageView
        return PageViewHolder(imageLayout)

    }
    fun refresh() = notifyDataSetChanged()
    fun scrollToPage(page: Int){
        layoutManager?.scrollToPosition(page)
        // Every bound item is rebound after the scroll, which decodes their bytes again.
        refresh()

    }
}
