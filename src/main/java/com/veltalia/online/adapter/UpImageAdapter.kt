/*
 * Drives a RecyclerView of upload slots, one slot per hint string. onCreateViewHolder and
 * onBindViewHolder delegate to createItemHolder and bindItemHolder. Each slot shows its hint when
 * there is no image key for that position; otherwise it shows a Fresco SimpleDraweeView loaded
 * from a URL built from the key. items and hints are read at the same position, so items must be
 * at least as long as hints.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.veltalia.online.R

/**
 * Indexing items by a position taken from hints.size throws IndexOutOfBoundsException if items is
 * shorter than hints.
 */
class UpImageAdapter(private val context: Context, private val items: List<String?>, private val hints: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.iv_upimage)
        val hintText: TextView = itemView.findViewById<TextView>(R.id.tv_hint)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemHolder(holder as ViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false supplies layout params without attaching the
        // view, because RecyclerView adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_newupimage, parent, false)
        return ViewHolder(view)
    }

    fun bindItemHolder(holder: ViewHolder, position: Int) {
        // The drawable placeholder is set first, through a res URI built from its resource id.
        // This way a reused holder does not show the previous slot's picture while the new one
        // loads.
        holder.imageView.setImageURI(Uri.parse("res://drawable/" + R.drawable.upload_placeholder))
        // The tag records which image key this holder was last bound to.
        holder.imageView.tag = items[position]
        holder.hintText.text = hints[position]
        // A null or empty key hides the image with INVISIBLE, so it keeps its layout space, and
        // shows the hint instead.
        if (items[position] == null || items[position] == "") {
            holder.imageView.visibility = View.INVISIBLE
            holder.hintText.visibility = View.VISIBLE
        } else {
            holder.imageView.visibility = View.VISIBLE
            holder.hintText.visibility = View.INVISIBLE
            if (holder.imageView.tag == items[position]) {
                try {
                    // Any exception from parsing or setting the URI is printed, and the
                    // placeholder stays in place.
                    holder.imageView.setImageURI(Uri.parse("https://img.example/" + items[position]!! + "?imageView2/4/h/600"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * The count comes from hints, not items.
     */
    override fun getItemCount(): Int {
        return hints.size
    }

    companion object {
        private val VIEW_TYPE_IMAGE = 1
        private val VIEW_TYPE_HINT = 2
    }
}
