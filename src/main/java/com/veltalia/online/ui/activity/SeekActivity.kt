/*
 * Runs a loan-contract search screen: the typed term goes to one of two search endpoints chosen by
 * fqType, and the paged results fill a pull-to-refresh list. Each search first passes through
 * save(), which records the term in the "search_history" SharedPreferences as a comma-separated
 * string and in historyList, which is shown newest first. currentPage sets the page to request,
 * while the pageNo and totalPages returned by the server decide whether pulling up loads another
 * page. Tapping a result opens a details screen based on the account type, and a long press can
 * cancel the loan, which closes the screen on success.
 */
package com.veltalia.online.ui.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import io.reactivex.functions.Consumer
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.veltalia.online.R
import com.veltalia.online.adapter.ContractAdapter
import com.veltalia.online.adapter.SeekHistoryAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.fang.ContractFangDetailsActivity
import com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivity
import com.veltalia.online.ui.model.ApiResponse
import com.veltalia.online.ui.model.ContractBeanL
import com.veltalia.online.ui.model.LoanItemDAO
import com.veltalia.online.ui.widget.ConfirmDialog
import com.veltalia.online.util.IntentUtil
import kotlinx.android.synthetic.main.activity_seek.*
import java.util.Arrays

class SeekActivity : BaseActivity(), View.OnClickListener {
    private val historyList = ArrayList<String>() //历史搜索
    private var historyAdapter: SeekHistoryAdapter? = null
    private val contractList = ArrayList<ContractBeanL>()
    private var contractAdapter: ContractAdapter? = null
    /**
     * Page count taken from the last successful response; it stays 0 until a search returns
     * results.
     */
    protected var totalPages:Int = 0
    /**
     * Page number sent with the next request; it is reset to 1 for every new search.
     */
    protected var currentPage:Int = 0
    /**
     * Page number reported by the server for the last page actually loaded; pull-up compares it
     * with totalPages.
     */
    private var pageNo:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seek)
        initViews()
        setupRefresh()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> finish()
            R.id.tv_delete -> cleanHistory()
            R.id.tv_seek -> {
                if (edit_seek.text.toString() != "") {
                    currentPage = 1
                    getData(edit_seek.text.toString())
                }
            }
        }
    }

    private fun initViews() {
        listview.visibility = View.GONE
        loadSearchHistory()
        contractAdapter = ContractAdapter(this, contractList)
        listview.setAdapter(contractAdapter)
        setupRefresh()

        edit_seek.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Only spaces count as blank here, so "   " hides the results list but a tab would
            // not.
            override fun afterTextChanged(s: Editable) {
                val content = s.toString()
                if (content.replace(" ", "").isEmpty()) {
                    listview.visibility = View.GONE
                }
            }
        })

        // Positions are shifted by one against contractList, so position 1 maps to
        // contractList[0].
        listview.setOnItemClickListener { _, _, position, _ ->
            val applyState = contractList[position - 1].applyState
            val fqType = getObject(AppConstants.fqTypeKey, "")
            // With no stored account type nothing is opened; "01" and "02" choose between the two
            // details screens, and any other value does nothing.
            if ("" == fqType) {
                MainApp.showToast("账号类型未确定，联系客服", "")
                return@setOnItemClickListener
            } else if ("01" == fqType) {
                IntentUtil.startActivity(this, ContractJiaDetailsActivity::class.java,
                        "loanId", contractList[position - 1].loanId,
                        "contractType", applyState,
                        "applyName", contractList[position - 1].stateCN,
                        "update", "" + contractList[position - 1].isUpdate
                )
            } else if ("02" == fqType) {
                IntentUtil.startActivity(this, ContractFangDetailsActivity::class.java,
                        "loanId", contractList[position - 1].loanId,
                        "contractType", applyState,
                        "applyName", contractList[position - 1].stateCN,
                        "update", "" + contractList[position - 1].isUpdate
                )
            }
        }

        // Returning true consumes the long press, so the item click listener does not also fire.
        listview.getRefreshableView().setOnItemLongClickListener({ _, _, position, _ ->
            val applyState = contractList[position - 1].applyState

            // The cancel dialog is offered only for these five applyState codes; any other state
            // ignores the long press.
            if ((applyState == "02") || (applyState == "01") || (applyState == "04") || (applyState == "09") || (applyState == "13")) {
                ConfirmDialog(this@SeekActivity, R.style.edit_AlertDialog_style02, "是否取消", "不取消", "确定", object : ConfirmDialog.ConfirmDialogListener {
                    override fun onCancel() {}
                    override fun onConfirm() {
                        cancelLoan(contractList[position - 1].loanId)
                    }
                }).show()
            }
            true
        })


        edit_seek.requestFocus()
        tv_seek.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_delete.setOnClickListener(this)
    }

    /**
     * Reads the stored credentials and asks the server to delete the loan; on success the screen
     * closes, otherwise the server message is shown as a warning.
     */
    private fun cancelLoan(loanId:String) {
        val token = getObject(AppConstants.tokenKey, "")
        val phone = getObject(AppConstants.phoneKey, "")
        val userId:String = getObject(AppConstants.userIdKey, "")

        MainApp.apiService.deleteDecorationLoan(phone, token, userId, loanId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<ApiResponse> { response -> if (response.status) {
                    MainApp.showToast(response.message, "remind_success")
                    finish()
                } else {
                    MainApp.showToast(response.message, "remind_warn")
                } }, Consumer<Throwable> { e -> e.printStackTrace() })
    }

    /**
     * 下拉刷新、上拉加载
     */
    private fun setupRefresh() {
        listview.setMode(PullToRefreshBase.Mode.BOTH)
        listview.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>) {
                currentPage = 1
                getData(edit_seek.text.toString())
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // Before any results load, both values are 0, so pulling up just reports that
                // there is nothing more; the short delay lets the refresh header settle before
                // onRefreshComplete.
                if (pageNo == totalPages) {
                    listview.postDelayed({
                        listview.onRefreshComplete()
                        showToast("暂无更多", "")
                    }, 500)
                } else {
                    // The next page is derived from what the server last returned, not from
                    // currentPage, e.g. pageNo 2 of totalPages 3 requests page 3.
                    currentPage = pageNo + 1
                    getData(edit_seek.text.toString())
                }
            }
        })
    }

    private fun loadSearchHistory() { //加载SharedPreferences
        val sp = getSharedPreferences("search_history", Context.MODE_PRIVATE)
        val history = sp.getString("history", "")
        // The stored string ends with a comma, so splitting "a,b," gives a trailing empty entry
        // that dropLastWhile removes; an empty history becomes an empty list.
        val histories = history!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        historyList.addAll(Arrays.asList<String>(*histories))
        // save() writes new terms at the end of the string but inserts them at index 0 of
        // historyList, so reversing here keeps newest first after a reload.
        historyList.reverse()
        historyAdapter = SeekHistoryAdapter(this, historyList)
        list_seek.adapter = historyAdapter
        list_seek.setOnItemClickListener { _, _, position, _ ->
            edit_seek.setText(historyList[position])
            currentPage = 1
            getData(historyList[position])
        }
    }

    /**
     * Sends the term with currentPage and a page size of 10; the renting branch is also bound to
     * the activity lifecycle.
     */
    fun getData(seekContent:String) {
        save()
        showLoading()
        val onLoaded = Consumer<LoanItemDAO> { loanResponse ->
            hideLoading()
            // A false status leaves the list and page counters unchanged and only ends the refresh
            // animation.
            if (loanResponse.status) {
                if (loanResponse.contracts.totalCount > 0) {
                    not_data.visibility = View.GONE
                    listview.visibility = View.VISIBLE
                    // A first page replaces the list; a later page is appended to it.
                    if (currentPage <= 1) {
                        contractList.clear()
                    }
                    contractList.addAll(loanResponse.contracts.contracts)
                    contractAdapter!!.notifyDataSetChanged()
                    totalPages = loanResponse.contracts.totalPage
                    pageNo = loanResponse.contracts.pageNo
                } else {
                    // With zero matches, the empty view echoes the current search text.
                    tv_seek_content.text = edit_seek.text
                    not_data.visibility = View.VISIBLE
                    listview.visibility = View.GONE
                }
            }
            listview.onRefreshComplete()
        }
        // On error only the loading state is cleared, so the previous results stay on screen.
        val onFailed = Consumer<Throwable> { t ->
            hideLoading()
            listview.onRefreshComplete()
        }
        if (fqType == AppConstants.rentingLoanType) {
            MainApp.apiService.searchRentingLoans(telphone, token,
                    userId, seekContent, currentPage.toString(), "10")
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), true)
                    .compose(this.bindToLifecycle())
                    .subscribe(onLoaded, onFailed)
        } else if (fqType == AppConstants.decorationLoanType) {
            MainApp.apiService.searchDecorationLoans(telphone, token,
                    userId, seekContent, currentPage.toString(), "10")
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), true)
                    .subscribe(onLoaded, onFailed)
        }
    }

    fun save() { //保存SharedPreferences
        val seek = edit_seek.text.toString()
        val sp = getSharedPreferences("search_history", Context.MODE_PRIVATE)
        val history = sp.getString("history", "")
        // The new string is built up front but written only when the term is new; the commit is
        // synchronous.
        val sb = StringBuilder(history)
        sb.append("$seek,")
        // match whole entries, so a term that is only part of an older one is still saved
        if (!("," + history!!).contains(",$seek,")) {
            historyList.add(0, seek)
            historyAdapter!!.notifyDataSetChanged()
            val edit = sp.edit()
            edit.putString("history", sb.toString())
            edit.commit()
        }
    }

    fun cleanHistory() { //清除历史
        val sp = getSharedPreferences("search_history", Context.MODE_PRIVATE)
        val edit = sp.edit()
        // clear() removes every key in the "search_history" file, not only "history".
        edit.clear()
        edit.commit()
        showToast("清除成功", "")
        historyList.clear()
        historyAdapter!!.notifyDataSetChanged()
        not_history.visibility = View.GONE
    }
}
