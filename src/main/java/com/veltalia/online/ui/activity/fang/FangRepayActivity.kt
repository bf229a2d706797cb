/*
 * Shows a repayment preview for the loan named by the "loanId" extra, then moves on to contract
 * signing. onCreate calls loadRepayInfo, which stores the "beFrom" and "loanId" extras and fetches
 * the repayment history on the io scheduler. The result is handled on the main thread, bound to
 * the activity lifecycle, and fills the list and the total. Pressing confirm runs goToNextStep,
 * which reads those stored fields together with the seal and upload flags to pick the next screen,
 * then finishes. This ties the confirm path to loadRepayInfo having run first. The telphone,
 * token, userId and fqType values are inherited, not set here.
 */
package com.veltalia.online.ui.activity.fang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.veltalia.online.R
import com.veltalia.online.adapter.RepaymentAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseActivity
import com.veltalia.online.ui.activity.CodeActivity
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.RepayResp
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import java.lang.ref.WeakReference

//还款明细
class FangRepayActivity : BaseActivity(), View.OnClickListener {
    /**
     * Used as the Context for the adapter and as the source for the next-screen intents.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var fromPage: String? = null
    private var loanId: String? = null
    private var loanDetails: LoanDetailDAO? = null
    private var repayAdapter: RepaymentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        activityRef = WeakReference(this)
        setToolbar("还款预览")
        bar_rl!!.setBackgroundColor(resources.getColor(R.color.tab_color_sel))
        barLeft!!.visibility = View.VISIBLE
        findViewById<TextView>(R.id.confirm_tv).setOnClickListener(this)
        findViewById<ImageView>(R.id.bar_left).setOnClickListener(this)
        loadRepayInfo()
    }

    private fun loadRepayInfo() {
        fromPage = intent.getStringExtra("beFrom")
        loanId = intent.getStringExtra("loanId")
        // loanId!! throws if the intent carries no "loanId" extra.
        MainApp.getApiService().getRentingRepayHistory(telphone, token, userId, loanId!!)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<RepayResp>())
                .subscribe({ resp ->
                    if (resp != null) {
                        // An empty history leaves the list empty and the total label unchanged.
                        if (resp.loanRepaymentHistorys.size > 0) {
                            repayAdapter = RepaymentAdapter(activityRef!!.get() as Context, resp.loanRepaymentHistorys)
                            var listView = findViewById<ListView>(R.id.infoList)
                            listView.setAdapter(repayAdapter)
                            AppUtils.setListViewHeightBasedOnChildren(findViewById(R.id.infoList))
                            var totalTv = findViewById<TextView>(R.id.total_tv)
                            // The total is the label, two spaces, then totalAmount unformatted;
                            // for example, 1200.00 shows as "合计还款金额  1200.00".
                            totalTv.text=("合计还款金额  " + resp.totalAmount)
                        }
                    }
                }, { e -> e.printStackTrace() })
    }

    private fun goToNextStep() {
        // Both branches share one decision: seal set and upload unset opens CodeActivity, seal and
        // upload set opens the upload variant, and seal unset opens NewContractFangOneActivity.
        // The edit-contract branch forwards loanDetails, while the other branch forwards fqType
        // instead.
        if (fromPage == AppConstants.getFromEditContract()) {

            // The cast fails when this origin arrives without a "loanDetails" extra.
            loanDetails = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
            if (getObject<Boolean>(AppConstants.getSealKey(), false)) {
                if (!getObject<Boolean>(AppConstants.getIsUploadKey(), false)) {
                    IntentUtil.startActivity(this, CodeActivity::class.java, "loanId", loanId, "userId", userId)
                } else {
                    val nextIntent = Intent(activityRef!!.get(), NewContractFangOneUpLoadActivity::class.java)
                    nextIntent.putExtra("beFrom", fromPage)
                    nextIntent.putExtra("loanId", loanId)
                    nextIntent.putExtra("loanDetails", loanDetails)
                    startActivity(nextIntent)
                }
            } else {
                val nextIntent = Intent(activityRef!!.get(), NewContractFangOneActivity::class.java)
                nextIntent.putExtra("beFrom", fromPage)
                nextIntent.putExtra("loanId", loanId)
                nextIntent.putExtra("loanDetails", loanDetails)
                startActivity(nextIntent)
            }
        } else {
            if (getObject<Boolean>(AppConstants.getSealKey(), false)) {
                if (!getObject<Boolean>(AppConstants.getIsUploadKey(), false)) {
                    IntentUtil.startActivity(this, CodeActivity::class.java, "loanId", loanId, "userId", userId)
                } else {
                    val nextIntent = Intent(activityRef!!.get(), NewContractFangOneUpLoadActivity::class.java)
                    nextIntent.putExtra("beFrom", fromPage)
                    nextIntent.putExtra("fqType", fqType)
                    nextIntent.putExtra("loanId", loanId)
                    startActivity(nextIntent)
                }
            } else {
                val nextIntent = Intent(activityRef!!.get(), NewContractFangOneActivity::class.java)
                nextIntent.putExtra("beFrom", fromPage)
                nextIntent.putExtra("fqType", fqType)
                nextIntent.putExtra("loanId", loanId)
                startActivity(nextIntent)
            }
        }
        // Runs after every branch, so going back from the next screen skips this preview.
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.confirm_tv ->
                goToNextStep()
            // The back arrow closes the screen without any navigation.
            R.id.bar_left ->
                finish()
        }
    }
}
