/*
 * Shows MessageBean entries as list rows through BaseAdapter. Each row displays a title, content,
 * date and an unread marker. getView inflates item_info_remind only when no reusable row is
 * supplied, and keeps the four child views in a ViewHolder on the row's tag. It then binds fields
 * taken from the bean by destructuring. Item ids are positions, and the constructor's list is read
 * directly.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.veltalia.online.R
import com.veltalia.online.ui.model.MessageBean

class InfoRemindAdapter(private val context: Context, private val items: List<MessageBean>) : BaseAdapter() {
    private val inflater: LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var contentView: View
        val holder: ViewHolder
        if (null == convertView) {
            holder = ViewHolder()
            contentView = inflater.inflate(R.layout.item_info_remind, null)
            holder.titleText = contentView.findViewById<TextView>(R.id.tv_titleName)
            holder.contentText = contentView.findViewById<TextView>(R.id.tv_content)
            holder.dateText = contentView.findViewById<TextView>(R.id.tv_createDate)
            holder.readIcon = contentView.findViewById<ImageView>(R.id.iv_isRead)
            contentView.tag = holder
        } else {
            // A reused row already has its holder from first inflation, so no lookups are
            // repeated.
            holder = convertView.tag as ViewHolder
            contentView = convertView
        }
        val bean = items[position]
        // Destructuring works by position, taking component3 through component6 of MessageBean.
        // Reordering that class's constructor properties would silently bind the wrong values
        // here.
        val (_, _, isRead, content, title, date) = bean
        holder.titleText!!.text = title
        holder.contentText!!.text = content
        holder.dateText!!.text = date
        // A read message hides the marker and an unread one shows it. Both branches are needed
        // because reused rows keep their previous visibility.
        if (isRead) {
            holder.readIcon!!.visibility = View.GONE
        } else {
            holder.readIcon!!.visibility = View.VISIBLE
        }
        return contentView
    }

    /**
     * Caches the row's child views between binds.
     */
    inner class ViewHolder {
        var titleText: TextView? = null
        var contentText: TextView? = null
        var dateText: TextView? = null
        var readIcon: ImageView? = null
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
