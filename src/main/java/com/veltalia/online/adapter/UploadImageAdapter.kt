/*
 * Lists uploaded images with an optional hint under each, one row per image name. Each bind
 * refills the hint, hides the continue-adding label and passes a URI, built from a fixed prefix
 * plus the image name, to a Fresco SimpleDraweeView. Row views are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.veltalia.online.R

class UploadImageAdapter(
    private val context: Context,
    private val imageUrls: List<String>,
    private val hintTexts: List<String>?
) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    override fun getCount(): Int {
        // The row count follows the image list alone. Hints are matched by index and may be fewer.
        return imageUrls.size
    }

    override fun getItem(position: Int): Any? {
        return imageUrls[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var view = convertView
        if (view == null) {
            viewHolder = ViewHolder()
            view = layoutInflater.inflate(R.layout.item_upimage, null)
            viewHolder.imageView = view.findViewById(R.id.iv_upimage) as SimpleDraweeView
            viewHolder.addContinueView = view.findViewById(R.id.tv_add_continue) as TextView
            viewHolder.hintView = view.findViewById(R.id.tv_hint) as TextView
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }
        // A recycled row keeps no hint of the row it showed before.
        viewHolder.hintView!!.text = ""
        if (hintTexts != null) {
            // A hint list shorter than the image list leaves the later rows with the blank hint
            // set above. For example, two hints and three images leave the third row's hint empty.
            if (hintTexts.size > position) {
                viewHolder.hintView!!.text = hintTexts[position]
            }
        }
        viewHolder.addContinueView!!.visibility = View.GONE
        // If building or setting the URI throws, the error is printed and the row is still
        // returned.
        try {
            viewHolder.imageView!!.setImageURI(Uri.parse("https://img.example/" + imageUrls[position]))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view!!
    }

    inner class ViewHolder {
        var imageView: SimpleDraweeView? = null
        var addContinueView: TextView? = null
        var hintView: TextView? = null
    }

}
