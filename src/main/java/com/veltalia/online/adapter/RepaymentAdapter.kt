/*
 * Binds a possibly null list of repayment entries to list rows, one row per entry, showing its
 * period number, principal, interest and status. getView inflates a row only when no recycled view
 * is passed in, and it keeps the row's four text views in a ViewHolder stored in the view's tag so
 * later binds skip the lookups. A stored preference decides on every bind whether the status
 * column is shown.
 */
package com.veltalia.online.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.model.LoanRepaymentHistorysBean
import com.veltalia.online.util.PreferenceUtils

class RepaymentAdapter(
    private val context: Context,
    private val repayments: List<LoanRepaymentHistorysBean>?
) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    override fun getCount(): Int {
        // A null list gives zero rows, so getView is never asked for a position.
        return repayments?.size?:0
    }

    override fun getItem(position: Int): Any? {
        return repayments?.get(position)?:0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var view = convertView
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = layoutInflater.inflate(R.layout.item_payment, null)
            viewHolder.periodView = view.findViewById(R.id.info1) as TextView
            viewHolder.principalView = view.findViewById(R.id.info2) as TextView
            viewHolder.interestView = view.findViewById(R.id.info3) as TextView
            viewHolder.statusView = view.findViewById(R.id.info4) as TextView
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val bean = repayments!![position]
        // Takes the bean's first three components in order as principal, interest and status.
        val (principal, interest, status) = bean
        // Periods count from one, so position 0 shows as "1期" and position 2 as "3期".
        viewHolder.periodView!!.text = (position + 1).toString() + "期"
        viewHolder.principalView!!.text = "￥" + principal
        viewHolder.interestView!!.text = "￥" + interest
        viewHolder.statusView!!.text = status
        // The preference is read again for every row bound. When it is absent, it falls back to
        // "01", which hides the status.
        val fqType = PreferenceUtils.get(context, AppConstants.fqTypeKey, "01") as String
        if (fqType == "01") {
            viewHolder.statusView!!.visibility = View.GONE
        } else {
            viewHolder.statusView!!.visibility = View.VISIBLE
        }
        return view!!
    }

    inner class ViewHolder {
        var periodView: TextView? = null
        var principalView: TextView? = null
        var interestView: TextView? = null
        var statusView: TextView? = null
    }

}
