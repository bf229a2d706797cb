/*
 * Binds a list of ContractBeanL records to list rows through BaseAdapter. getView inflates
 * item_contract only when no row is offered for reuse. It caches the eight child views in a
 * ViewHolder stored as the row's tag, then fills in the name, date, phone and address text, an
 * unread marker, an overdue label and a state icon chosen by the stateCN text. Item ids are simply
 * positions, and the constructor's list is read on every call.
 */
package com.veltalia.online.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.veltalia.online.R
import com.veltalia.online.ui.model.ContractBeanL
import com.veltalia.online.util.Logger

class ContractAdapter(private val context: Context, private val items: List<ContractBeanL>) : BaseAdapter() {
    /**
     * Assigned in the init block at the end of the class, so every row reuses one inflater built
     * from the constructor's context.
     */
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
        val holder: ViewHolder
        var contentView: View
        // A null convertView means there is no row to reuse, so the row is inflated and its child
        // lookups are done once and stored on the tag.
        if (null == convertView) {
            holder = ViewHolder()
            contentView = inflater.inflate(R.layout.item_contract, null)
            holder.stateIcon = contentView.findViewById<ImageView>(R.id.state_iv)
            holder.readIcon = contentView.findViewById<ImageView>(R.id.read_iv)
            holder.stateText = contentView.findViewById<TextView>(R.id.state_tv)
            holder.timeText = contentView.findViewById<TextView>(R.id.time_tv)
            holder.nameText = contentView.findViewById<TextView>(R.id.name_tv)
            holder.phoneText = contentView.findViewById<TextView>(R.id.phone_tv)
            holder.stateInfo = contentView.findViewById<TextView>(R.id.state_info)
            holder.addressText = contentView.findViewById<TextView>(R.id.address_tv)
            contentView.tag = holder
        } else {
            // A reused row carries the holder that was attached when it was first inflated, which
            // saves repeating the findViewById calls.
            holder = convertView.tag as ViewHolder
            contentView = convertView
        }
        val item = items[position]
        // If these properties are nullable, Kotlin's toString() renders a null value as the text
        // "null" rather than throwing.
        holder.nameText!!.text = item.name.toString() + ""
        holder.timeText!!.text = item.createDate.toString() + ""
        holder.phoneText!!.text = item.mobile.toString() + ""
        holder.addressText!!.text = item.address.toString() + ""
        // Both branches set the visibility because a reused row still carries the state it had for
        // its previous item.
        if (!item.isRead) {
            holder.readIcon!!.visibility = View.VISIBLE
        }
        else holder.readIcon!!.visibility = View.GONE
        // The overdue label appears only when overDueDay is positive. For example, 3 gives "逾期
        // 3天", with two spaces. Zero or a negative value hides the label.
        if (item.overDueDay > 0) {
            holder.stateInfo!!.visibility = View.VISIBLE
            holder.stateInfo!!.text = "逾期  " + item.overDueDay + "天"
        } else {
            holder.stateInfo!!.visibility = View.GONE
        }
        val stateCNText = item.stateCN
        if (null != stateCNText) {
            holder.stateText!!.text = stateCNText
            Logger.e("statecn",stateCNText)
            // The icon is chosen by an exact string match, and several labels share one icon. A
            // label that is not listed changes no icon.
            when (stateCNText) {
                "待确认" -> holder.stateIcon!!.setImageResource(R.mipmap.state_31)
                "放款中" -> holder.stateIcon!!.setImageResource(R.mipmap.state_32)
                "已放款" -> holder.stateIcon!!.setImageResource(R.mipmap.state_33)
                "已结清" -> holder.stateIcon!!.setImageResource(R.mipmap.state_34)
                "已取消" -> holder.stateIcon!!.setImageResource(R.mipmap.state_23)
                "审核通过" -> holder.stateIcon!!.setImageResource(R.mipmap.state_35)
                "待补全委托合同" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待双方修改" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待商户修改" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待商户补全" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待用户修改" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待用户补全" -> holder.stateIcon!!.setImageResource(R.mipmap.state_11)
                "待用户填写" -> holder.stateIcon!!.setImageResource(R.mipmap.state_12)
                "待用户确认" -> holder.stateIcon!!.setImageResource(R.mipmap.state_31)
                "已拒绝" -> holder.stateIcon!!.setImageResource(R.mipmap.state_24)
                "待审核" -> {
                    // Only this state and the one below it also swap the stateInfo background.
                    holder.stateIcon!!.setImageResource(R.mipmap.state_21)
                    holder.stateInfo!!.setBackgroundResource(R.drawable.bg_state_green)
                }
                "已驳回" -> {
                    holder.stateIcon!!.setImageResource(R.mipmap.state_22)
                    holder.stateInfo!!.setBackgroundResource(R.drawable.bg_state_green)
                }
                "退租待打款" -> holder.stateIcon!!.setImageResource(R.mipmap.tui_icon)
                "退租待确认" -> holder.stateIcon!!.setImageResource(R.mipmap.tui_icon)
                "退租完成" -> holder.stateIcon!!.setImageResource(R.mipmap.tui_icon)
            }
        }
        return contentView
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row instead of on every
     * bind.
     */
    inner class ViewHolder {
        var stateIcon: ImageView? = null
        var readIcon: ImageView? = null
        var stateText: TextView? = null
        var phoneText: TextView? = null
        var stateInfo: TextView? = null
        var addressText: TextView? = null
        var nameText: TextView? = null
        var timeText: TextView? = null
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
