/*
 * Feeds a replaceable list of strings to a dropdown-style ArrayAdapter. getCount, getItem and
 * getView all read the private items list set by setItems rather than ArrayAdapter's own storage.
 * Until setItems is first called the count is 0, so the host widget asks for no rows. Each row
 * inflates item_seek_history and hides its text when the entry is an empty string.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.veltalia.online.R

class ContractHistoryAdapter(private val context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line) {

    private val inflater: LayoutInflater
    /**
     * Stays null until setItems runs, and takes the place of the entries ArrayAdapter would
     * otherwise hold.
     */
    private var items: List<String>? = null

    override fun getItem(position: Int): String {
        return getItemText(position)
    }

    override fun getCount(): Int {
        // A null list and an empty list both report 0 rows.
        return if (null == items || items!!.size == 0) {
            0
        } else {
            items!!.size
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Keeps the caller's list reference and calls notifyDataSetChanged so the attached widget asks
     * for rows again.
     */
    fun setItems(mList: List<String>) {
        this.items = mList
        notifyDataSetChanged()
    }

    /**
     * Throws a NullPointerException if called before setItems. getItem goes through this method.
     */
    fun getItemText(position: Int): String {
        return items!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var contentView: View
        val item: String
        if (null == convertView) {
            holder = ViewHolder()
            contentView = inflater.inflate(R.layout.item_seek_history, null)
            holder.itemText = contentView.findViewById<TextView>(R.id.tv_item)
            contentView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            contentView = convertView
        }
        item = items!![position]
        // An empty entry hides the text. Visibility is set in both branches because rows are
        // reused.
        if (item != "") {
            holder.itemText!!.text = item
            holder.itemText!!.visibility = View.VISIBLE
        } else {
            holder.itemText!!.visibility = View.GONE
        }
        return contentView
    }

    inner class ViewHolder {
        var itemText: TextView? = null
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
