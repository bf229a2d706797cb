/*
 * Shows a repayment preview for one loan and then hands off to NewContractJiaOneActivity. onCreate
 * sets up the toolbar and click listeners, then loadRepayData reads the "beFrom" and "loanId"
 * extras and requests the repayment history. The result fills the list and the total line. The
 * confirm button forwards the same extras to the contract screen.
 */
package com.veltalia.online.ui.activity.jia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.veltalia.online.R
import com.veltalia.online.adapter.RepaymentAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseActivity
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.RepayResp
import com.veltalia.online.util.AppUtils
import kotlinx.android.synthetic.main.activity_payment.*
import java.lang.ref.WeakReference

class JiaRepayActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read from the intent in loadRepayData. goToContract compares it with
     * AppConstants.fromEditContract to pick its branch and also forwards it.
     */
    private var beFrom: String? = null
    /**
     * Must be present in the intent: loadRepayData unwraps it with !!, so a missing extra throws
     * before any request is sent.
     */
    private var loanId: String? = null
    private var adapter: RepaymentAdapter? = null
    private var activityRef: WeakReference<Activity>? = null
    private var loanDetails: LoanDetailDAO? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bar_left -> finish()
            R.id.confirm_tv -> goToContract()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // The adapter and both outgoing intents take their Context from this reference.
        activityRef = WeakReference(this)
        setToolbar("还款预览")
        bar_rl!!.setBackgroundColor(resources.getColor(R.color.tab_color_sel))
        barLeft!!.visibility = View.VISIBLE
        repay_tv.visibility = View.GONE
        confirm_tv.setOnClickListener(this)
        bar_left.setOnClickListener(this)
        loadRepayData()
    }

    private fun loadRepayData() {
        beFrom = intent.getStringExtra("beFrom")
        loanId = intent.getStringExtra("loanId")
        // The request runs on the io scheduler and its result is handled on the main thread, with
        // the subscription bound to this activity's lifecycle. A null or empty history leaves the
        // list and total unchanged, and errors are only printed.
        MainApp.apiService.getDecorationRepayHistory(telphone, token, userId, loanId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<RepayResp>())
                .subscribe(Consumer<RepayResp> { repayResp ->
                    if (repayResp != null && repayResp.loanRepaymentHistorys.size > 0) {
                        adapter = RepaymentAdapter(activityRef!!.get() as Context, repayResp.loanRepaymentHistorys)
                        infoList!!.adapter = adapter
                        // resize the list to show all of its rows
                        AppUtils.setListViewHeightBasedOnChildren(infoList)
                        total_tv!!.text = "合计还款金额  " + repayResp.totalAmount

                    }
                }, Consumer<Throwable> { e -> e.printStackTrace() })

    }
    private fun goToContract() {
        if (beFrom == AppConstants.fromEditContract) {
            // Read only on the fromEditContract path. The "loanDetails" extra must be a LoanDetailDAO
            // there, or the cast throws.
            loanDetails = intent.getSerializableExtra("loanDetails") as LoanDetailDAO

            val intent = Intent(activityRef!!.get(), NewContractJiaOneActivity::class.java)
            intent.putExtra("beFrom", beFrom)
            intent.putExtra("loanId", loanId)
            intent.putExtra("loanDetails", loanDetails)
            startActivity(intent)
        } else {
            val intent = Intent(activityRef!!.get(), NewContractJiaOneActivity::class.java)
            intent.putExtra("beFrom", beFrom)
            intent.putExtra("loanId", loanId)
            startActivity(intent)

        }
        // Runs after either branch, so the preview is closed once the contract screen starts.
        finish()
    }


}
