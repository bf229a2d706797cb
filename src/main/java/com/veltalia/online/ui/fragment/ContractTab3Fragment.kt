/*
 * Shows the user's contracts, filtered by a status picked from a list, one page at a time in a
 * pull-to-refresh list. getData reads the credentials and account type from preferences and drops
 * any load still pending. It then asks one of two list endpoints for the page in pageNo; the
 * matching success handler replaces mList on page 0, otherwise appends, and stores the server's
 * page numbers. mRunnable runs on resume and when the tab becomes visible: it resets the filter to
 * the first status and reloads from page 0. Tapping a row opens a details screen chosen by account
 * type, and a long press on certain states offers to cancel, which reloads the list on success.
 */
package com.veltalia.online.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.trello.rxlifecycle2.components.support.RxFragment
import com.veltalia.online.R
import com.veltalia.online.adapter.ContractAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.fang.ContractFangDetailsActivity
import com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivity
import com.veltalia.online.ui.model.ApiResponse
import com.veltalia.online.ui.model.ContractBeanL
import com.veltalia.online.ui.model.LoanItemDAO
import com.veltalia.online.ui.widget.ConfirmDialog
import com.veltalia.online.ui.widget.pickerview.OptionsPickerView
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.Logger
import com.veltalia.online.util.PreferenceUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_tab_contract.*

public class ContractTab3Fragment : RxFragment() {

    // Argument key whose value, when present, becomes the initial statusCode.
    private val titleArgKey = "title"
    // Index of the selected filter, kept in step with statusCodes and statusNames; 0 is the first
    // entry.
    private var type: Int = 0
    // Total pages as last reported by the server; 0 until a response arrives.
    protected var pageCount: Int = 0
    // Page number sent with the next request and replaced by the page number each response
    // reports; 0 also tells the success handlers to clear mList first.
    protected var pageNo: Int = 0
    // Status code sent with every list request; it is always one of statusCodes once mRunnable or
    // the picker has set it.
    private var statusCode: String? = "03"
    // Runs parallel to statusNames: entry i here is the code for label i there, six of each.
    private val statusCodes = arrayOf("03", "09", "10", "11", "13", "14")
    private val statusNames = StatusNameList()
    private var sortPicker: OptionsPickerView<String>? = null
    // Backs contractAdapter, so every change here is followed by notifyDataSetChanged.
    private val mList = mutableListOf<ContractBeanL>()
    private var contractAdapter: ContractAdapter? = null
    private var rootView: View? = null
    // Set in onCreate, so visibility hints that arrive before creation do not schedule a reload.
    private var isCreated = false
    // Holds the observable of the most recent list request.
    private var contractCall: Observable<LoanItemDAO>? = null
    // These three are read fresh from preferences at the start of each getData call.
    private var token: String? = null
    private var accountPhone: String? = null
    private var accountId: String? = null

    // Created with no Looper, so it posts to the looper of the thread that builds the fragment.
    private val mHandler = Handler()
    // Disposable of the current list load, captured through doOnSubscribe so the next getData can
    // drop it.
    private var loadDisposable: Disposable? = null

    // 重置分页并重新加载列表
    private val mRunnable = object : Runnable {
        override fun run() {
            // Resets the label, type and statusCode to the first entry, so the label and the list
            // agree.
            sortname!!.text = statusNames[0]
            type = 0
            statusCode = statusCodes[0]

            // Emptying the list and zeroing both page fields makes the next success handler treat
            // its reply as the first page, so rows from a previous filter are never kept.
            mList.clear()
            contractAdapter!!.notifyDataSetChanged()
            pageNo = 0
            pageCount = 0
            getData()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 加载出Fragment的view,
        rootView = inflater.inflate(R.layout.fragment_tab_contract, null)

        // 从参数中读取合同状态码
        val bundle = arguments
        if (bundle != null) {
            // This value only lasts until mRunnable runs on resume and sets statusCode back to
            // statusCodes[0].
            statusCode = bundle.getString(titleArgKey)
        }

        return rootView
    }

    //当view初始化完毕，也就是view的onCreate完成
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Every resume therefore resets the filter to the first status and reloads from page 0.
        mHandler.post(mRunnable)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible after creation queues a reload 500 ms later; becoming hidden removes a
        // reload still queued, so quickly switching past this tab loads nothing.
        if (isVisibleToUser && isCreated) {
            mHandler.postDelayed(mRunnable, 500)
        } else {
            mHandler.removeCallbacks(mRunnable)
        }
    }

    private fun initViews() {
        // Both listeners pass the synthetic view to onClick, which picks the action by view id.
        rootView!!.findViewById<View>(R.id.tv_anew).setOnClickListener { onClick(tv_anew) }
        rootView!!.findViewById<View>(R.id.select_layout).setOnClickListener { onClick(select_layout) }

        /* 初始化列表 */
        contractAdapter = ContractAdapter(activity!!, mList)
        mListView!!.setAdapter(contractAdapter)
        // 设置下拉刷新
        setupPullToRefresh()

        // 列表点击事件合同跳转
        mListView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions count one row ahead of mList, so position 1 reads mList[0].
                val applyState = mList[position - 1].applyState//合同状态
                val fqType = getObject(AppConstants.fqTypeKey, "")//账号类型

                // An empty type means none was stored; any value other than "01" or "02" opens
                // nothing.
                if (fqType == "") {
                    MainApp.showToast("账号类型未确定，联系客服", "")
                } else if (fqType == "01") {
                    // Extras are passed as alternating key and value strings, with isUpdate turned
                    // into its string form.
                    val extras = arrayOf("loanId",
                            mList[position - 1].loanId,
                            "contractType",
                            applyState,
                            "imgUrl",
                            mList[position - 1].url,
                            "update",
                            mList[position - 1].isUpdate.toString())
                    IntentUtil.startActivity(activity, ContractJiaDetailsActivity::class.java, *extras)
                } else if (fqType == "02") {
                    val extras = arrayOf("loanId",
                            mList[position - 1].loanId,
                            "contractType",
                            applyState,
                            "imgUrl",
                            mList[position - 1].url,
                            "update",
                            mList[position - 1].isUpdate.toString())
                    IntentUtil.startActivity(activity, ContractFangDetailsActivity::class.java, *extras)
                }
            }
        })

        // 列表长按事件取消功能
        mListView!!.refreshableView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val applyState = mList[position - 1].applyState
            // Only these five apply states offer to cancel; a long press on any other row does
            // nothing visible.
            if (applyState == "02" || applyState == "01" || applyState == "04" || applyState == "09" || applyState == "13") {
                ConfirmDialog(activity, R.style.edit_AlertDialog_style02, "是否取消", "不取消", "确定", object : ConfirmDialog.ConfirmDialogListener {
                    override fun onConfirm() {
                        cancelContractRequest(mList[position - 1].loanId)
                    }

                    override fun onCancel() {

                    }
                }).show()
            }

            // Returning true consumes the long press in every case, so the item click listener
            // does not also fire.
            true
        }
    }

    fun onClick(v: View) {
        when (v.id) {
            R.id.tv_anew -> {
                // Only pageNo is reset, so the reply clears and replaces the list while the filter
                // stays the same.
                pageNo = 0
                getData()
            }
            R.id.select_layout -> showSortPicker()
        }
    }
    private fun cancelContractRequest(loanId: String) {

        // Uses the same preference keys as getData, each defaulting to an empty string.
        val phone = getObject(AppConstants.phoneKey, "")
        val token = getObject(AppConstants.tokenKey, "")
        val userId = getObject(AppConstants.userIdKey, "")
        MainApp.apiService
                .deleteDecorationLoan(phone, token, userId, loanId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle<ApiResponse>())
                .subscribe(object : io.reactivex.Observer<Any> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(o: Any) {
                        // The response is cast to ApiResponse; any other type would throw here.
                        handle(o as ApiResponse)
                    }

                    fun handle(data: ApiResponse) {
                        if (data.status) {
                            MainApp.showToast(data.message, "remind_success")
                            // After a successful cancel, page 0 is requested again, so the list
                            // shows the new state once the reply replaces mList.
                            pageNo = 0
                            getData()
                        } else {
                            MainApp.showToast(data.message, "remind_warn")
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Network or parsing failures go to the shared handler, and the list stays
                        // as it was.
                        AppUtils.handleError(e)
                    }

                    override fun onComplete() {

                    }
                })
    }

    fun <T : Any> getObject(key: String, defaultObject: T): T {
        // The cast is unchecked; callers pass a String default and compare the result with
        // strings.
        return PreferenceUtils.get(activity, key, defaultObject) as T
    }

    private fun getData() {
        token = PreferenceUtils.get(activity, AppConstants.tokenKey, "") as String
        accountPhone = PreferenceUtils.get(activity, AppConstants.phoneKey, "") as String
        accountId = PreferenceUtils.get(activity, AppConstants.userIdKey, "") as String

        val fqType = PreferenceUtils.get(activity, AppConstants.fqTypeKey, "") as String
        // This call's return value is not kept, so it does not change contractCall.
        contractCall?.unsubscribeOn(Schedulers.io())
        // The reply of an earlier request still pending is dropped, so it cannot mix into this one's list.
        loadDisposable?.dispose()
        // The account type picks the endpoint; if it matches neither constant, no request is made
        // and the list keeps its current rows.
        if (fqType == AppConstants.rentingLoanType) {
            // The page number and a page size of 10 are sent as strings, e.g. "0" and "10" for the
            // first page.
            contractCall = MainApp.apiService.getRentingLoans(accountId!!, accountPhone!!, token!!, statusCode!!, "$pageNo", "10")
            contractCall!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle<LoanItemDAO>())
                    .doOnSubscribe { loadDisposable = it }
                    .subscribe(Consumer<LoanItemDAO?> { t -> onRentingLoansSuccess(t) }, Consumer<Throwable> { t -> onRentingLoansError(t) })
        } else if (fqType == AppConstants.decorationLoanType) {
            contractCall = MainApp.apiService.getDecorationLoanList(accountId!!, accountPhone!!, token!!, statusCode!!, "$pageNo", "10")
            contractCall!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle<LoanItemDAO>())
                    .doOnSubscribe { loadDisposable = it }
                    .subscribe(Consumer<LoanItemDAO?> { t -> onDecorationLoansSuccess(t) }, Consumer<Throwable> { t -> onDecorationLoansError(t) })
        }
    }

    private fun onRentingLoansError(e: Throwable) {
        // On failure the list and the empty view are hidden, and only the network error view is
        // shown.
        mListView!!.visibility = View.GONE
        ll_not_audit!!.visibility = View.GONE
        ll_not_wifi!!.visibility = View.VISIBLE
        Logger.e("error", e.localizedMessage)
        e.printStackTrace()
    }

    private fun onRentingLoansSuccess(loanItemDAO: LoanItemDAO?) {
        // Only this handler catches exceptions; a failure while filling the list is logged and the
        // views stay as they were.
        try {
            if (loanItemDAO != null && loanItemDAO.contracts.contracts != null) {
                // Page 0 replaces the list; any other page appends to it.
                if (pageNo == 0) {
                    mList.clear()
                }
                mList.addAll(loanItemDAO.contracts.contracts)
                contractAdapter!!.notifyDataSetChanged()
                // Both page values come from the response, so the next pull-up request and the
                // end-of-list check use the server's numbers.
                pageCount = loanItemDAO.contracts.totalPage
                pageNo = loanItemDAO.contracts.pageNo
                countnum!!.text = loanItemDAO.contracts.totalCount.toString()
                mListView!!.onRefreshComplete()
                // Visibility is decided by the adapter's total row count, so an empty later page
                // still leaves the earlier rows shown.
                if (contractAdapter!!.count > 0) {
                    mListView!!.visibility = View.VISIBLE
                    ll_not_wifi!!.visibility = View.GONE
                    ll_not_audit!!.visibility = View.GONE
                } else {
                    mListView!!.visibility = View.GONE
                    ll_not_wifi!!.visibility = View.GONE
                    ll_not_audit!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            Logger.e("error1", e.message + "")
        }
    }

    private fun onDecorationLoansError(e: Throwable) {
        mListView!!.visibility = View.GONE
        ll_not_audit!!.visibility = View.GONE
        ll_not_wifi!!.visibility = View.VISIBLE
        e.printStackTrace()
    }

    private fun onDecorationLoansSuccess(loanItemDAO: LoanItemDAO?) {
        // Same flow as onReningLoansSuccess without the try/catch, so an exception here reaches
        // the subscriber's error path instead.
        if (loanItemDAO != null && loanItemDAO.contracts.contracts != null) {
            if (pageNo == 0) {
                mList.clear()
            }
            mList.addAll(loanItemDAO.contracts.contracts)
            contractAdapter!!.notifyDataSetChanged()
            pageCount = loanItemDAO.contracts.totalPage
            pageNo = loanItemDAO.contracts.pageNo
            countnum!!.text = loanItemDAO.contracts.totalCount.toString()
            mListView!!.onRefreshComplete()
            if (contractAdapter!!.count > 0) {
                mListView!!.visibility = View.VISIBLE
                ll_not_wifi!!.visibility = View.GONE
                ll_not_audit!!.visibility = View.GONE
            } else {
                mListView!!.visibility = View.GONE
                ll_not_wifi!!.visibility = View.GONE
                ll_not_audit!!.visibility = View.VISIBLE
            }
        }
    }

    private fun setupPullToRefresh() {
        // Mode.BOTH enables both pull-down, which reloads page 0, and pull-up, which requests
        // more.
        mListView!!.setMode(PullToRefreshBase.Mode.BOTH)
        mListView!!.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {

            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // The list is cleared at once, before the reply arrives, so it shows empty while
                // loading.
                pageNo = 0
                mList.clear()
                contractAdapter!!.notifyDataSetChanged()
                getData()
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // 已加载到最后一页
                if (pageNo == pageCount) {
                    // onRefreshComplete is called 500 ms later rather than at once, so the pull
                    // indicator stays up until then.
                    mListView!!.postDelayed({
                        // The page's view may have gone meanwhile, e.g. when another tab was shown.
                        if (view == null) return@postDelayed
                        mListView!!.onRefreshComplete()
                        MainApp.showToast("暂无更多","")
                    }, 500)
                } else {
                    // The request uses pageNo exactly as the last response stored it.
                    getData()
                }
            }
        })
    }

    private fun showSortPicker() {
        // A new picker is built on every tap, with its options taken from statusNames.
        sortPicker =  OptionsPickerView(activity)
        sortPicker!!.setPicker(statusNames)
        sortPicker!!.setCyclic(false)
        sortPicker!!.setCancelable(true)
        sortPicker!!.show()
        // Preselects the current filter, so the wheel opens on the entry the list shows.
        sortPicker!!.setSelectOptions(type)
        // options1 indexes both arrays, e.g. picking entry 2 sets the label to statusNames[2] and
        // statusCode to statusCodes[2], which is "10".
        sortPicker!!.setOnOptionsSelectListener { options1, options2, options3 ->
            sortname!!.text = statusNames[options1]
            // Picking the entry already selected only rewrites the label and loads nothing.
            if (type != options1) {
                pageNo = 0
                pageCount = 0
                type = options1
                statusCode = statusCodes[options1]

                mList.clear()
                contractAdapter!!.notifyDataSetChanged()
                getData()
            }
        }
        sortPicker!!.setOnDismissListener { o -> sortPicker!!.dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reload still pending would look up the views that are gone.
        mHandler.removeCallbacks(mRunnable)
    }

    // Holds the six filter labels in the same order as statusCodes, so label i describes code i.
    private class StatusNameList : ArrayList<String>() {

        init {
            add("全部")
            add("待确认")
            add("放款中")
            add("已放款")
            add("已结清")
            add("审核通过")
        }
    }
}
