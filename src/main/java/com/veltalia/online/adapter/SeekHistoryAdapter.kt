/*
 * Shows at most three saved search strings in a list, reusing row views through a ViewHolder kept
 * in the view's tag. An empty string still takes a row, but its text view is hidden.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.veltalia.online.R

class SeekHistoryAdapter(private val context: Context, private val items: List<String>) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    override fun getCount(): Int {
        // Caps the rows at three. With five items this returns 3 and only positions 0 to 2 are
        // bound; with two items it returns 2.
        return if (items.size < 3) items.size else 3
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var view = convertView
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = layoutInflater.inflate(R.layout.item_seek_history, null)
            viewHolder.itemView = view.findViewById(R.id.tv_item) as TextView
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val item = items[position]
        // Visibility is set in both branches because a recycled row may have been hidden or shown
        // by the item it held before.
        if (item != "") {
            viewHolder.itemView!!.text = item
            viewHolder.itemView!!.visibility = View.VISIBLE
        } else {
            viewHolder.itemView!!.visibility = View.GONE
        }
        return view!!
    }

    inner class ViewHolder {
        var itemView: TextView? = null
    }

}
