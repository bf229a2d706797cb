/*
 * Shows the account's contracts as a paged list that can be pulled to refresh and filtered by a
 * status code, and lets a row be opened or cancelled. A reload runnable resets the filter to the
 * first status and page 0. It is posted from onResume, and from setUserVisibleHint 500 ms after
 * the page becomes visible. getData reads the credentials and account type from preferences, picks
 * the renting or decoration endpoint and sends the reply to a handler. That handler fills the
 * shared list, the paging fields and the empty or error views. Pull-down, the status picker, the
 * retry button and a successful cancel all set pageNo to 0 before calling getData, so the page-0
 * reply replaces the list instead of adding to it.
 */
package com.veltalia.online.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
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
import com.veltalia.online.ui.widget.pickerview.listener.OnPickerDismissListener
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.PreferenceUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * 合同签约列表
 */
class ContractTab2Fragment : RxFragment() {

    /**
     * Both hold the values from the last reply. Pull-up stops loading when they are equal, and
     * pageNo 0 tells the handlers to replace the list rather than append to it.
     */
    protected var totalPage: Int = 0
    protected var pageNo: Int = 0
    private var picker: OptionsPickerView<String>? = null
    private var adapter: ContractAdapter? = null
    private var rootView: View? = null
    /**
     * Set only in onCreate. setUserVisibleHint posts a reload only once this is true, because the
     * hint can arrive before the fragment is created.
     */
    private var isCreated: Boolean = false

    private var contractCall: Observable<LoanItemDAO>? = null
    private var accountPhone: String? = null
    private var accountId: String? = null
    private var token: String? = null

    /**
     * Index of the chosen status in statusTitles and statusCodes. The picker preselects it and
     * compares against it to skip a needless reload.
     */
    private var type: Int = 0
    private val titleKey = "title"
    private val list = mutableListOf<ContractBeanL>()
    /**
     * Status code sent with every list request. onCreateView sets it from the "title" argument,
     * and the reload runnable and the picker overwrite it.
     */
    private var contractCode: String = "02"
    /**
     * Index-aligned with StatusTitles, both five entries long: picking index i sends
     * statusCodes[i]. For example, index 1 shows 待审核 and sends "12".
     */
    private val statusCodes = arrayOf("02", "12", "06", "07", "08")
    private val statusTitles: StatusTitles = StatusTitles()

    /**
     * 展示全部/待审核/已驳回/已取消/已拒绝
     */
    internal class StatusTitles : ArrayList<String>() {
        init {
            add("全部")
            add("待审核")
            add("已驳回")
            add("已取消")
            add("已拒绝")
        }
    }

    /**
     * A Handler built without a Looper uses the looper of the thread that constructs the fragment.
     * The runnable touches views, so that must be the main thread.
     */
    private val mHandler = Handler()
    private var loadDisposable: Disposable? = null
    /**
     * Clears the rows first so stale ones don't show while loading. It then resets the label,
     * index, code and paging to the first status and requests page 0. Because it writes
     * statusCodes[0], a code taken from the arguments lasts only until this runs.
     */
    private val mRunnable = object : Runnable {
        override fun run() {
            list.clear()
            adapter!!.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.sortname).text = statusTitles[0]
            type = 0
            contractCode = statusCodes[0]
            pageNo = 0
            totalPage = 0
            getData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_tab_contract, null)
        val arguments = arguments
        if (arguments != null) {
            contractCode = arguments.getString(titleKey)
        }
        // The listeners look the view up again through requireView() at click time, when the view
        // exists, and onClick dispatches on its id.
        rootView!!.findViewById<View>(R.id.tv_anew).setOnClickListener { onClick(requireView().findViewById<TextView>(R.id.tv_anew)) }
        rootView!!.findViewById<View>(R.id.select_layout).setOnClickListener { onClick(requireView().findViewById<LinearLayout>(R.id.select_layout)) }
        return rootView
    }

    /**
     * initList needs getView, which is set only after onCreateView has returned, so it runs here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
    }

    /**
     * Every resume reloads from the first status. Posting rather than calling runs the reload
     * after the current lifecycle callback has finished.
     */
    override fun onResume() {
        super.onResume()
        mHandler.post(mRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reload still pending would look up the view that is gone.
        mHandler.removeCallbacks(mRunnable)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isCreated) {
            // A hide cancels a reload still pending. removeCallbacks also drops the copy onResume
            // may have queued.
            mHandler.postDelayed(mRunnable, 500L)
        } else {
            mHandler.removeCallbacks(mRunnable)
        }
    }

    private fun initList() {
        // The adapter reads this same list instance, so every change to list is followed by
        // notifyDataSetChanged.
        adapter = ContractAdapter(activity!!, list)
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setAdapter(adapter)
        setupRefresh()
        /** 列表点击  */
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setOnItemClickListener { parent, view, position, id ->
            val realPosition = position - 1
            // Row 0 of the list view is not treated as a contract, so realPosition maps position 1
            // to list[0].
            val applyState = list[realPosition].applyState
            // The account type picks the details screen. An empty value shows a toast, "01" opens
            // the Jia screen, "02" opens the Fang screen, and any other value does nothing.
            // isUpdate is passed as a string extra.
            val fqType = getObject(AppConstants.getFqTypeKey(), "")
            if (fqType == "") {
                MainApp.showToast("账号类型未确定，联系客服", "")
            } else if (fqType == "01") {
                IntentUtil.startActivity(getActivity(), ContractJiaDetailsActivity::class.java,
                        "loanId", list[realPosition].loanId,
                        "contractType", applyState,
                        "imgUrl", list[realPosition].url,
                        "update", "" + list[realPosition].isUpdate)

            } else if (fqType == "02") {
                IntentUtil.startActivity(getActivity(), ContractFangDetailsActivity::class.java,
                        "loanId", list[realPosition].loanId,
                        "contractType", applyState,
                        "imgUrl", list[realPosition].url,
                        "update", "" + list[realPosition].isUpdate)
            }

        }
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).refreshableView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val realPosition = position - 1
            val applyState = list[realPosition].applyState
            // Only these five applyState values offer a cancel. Returning true below consumes the
            // long press, so no item click follows it.
            if (applyState == "02" || applyState == "01" || applyState == "04" || applyState == "09" || applyState == "13") {
                ConfirmDialog(getActivity(), R.style.edit_AlertDialog_style02,
                        "是否取消", "不取消", "确定",
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun onConfirm() {
                                cancelContractRequest(list[realPosition].loanId)
                            }

                            override fun onCancel() {
                            }
                        }).show()
            }
            true
        }

    }

    fun onClick(v: View) {
        when (v.id) {
            R.id.select_layout -> showStatusPicker()
            R.id.tv_anew -> {
                // Retry keeps the current rows; the handler clears them when the page-0 reply
                // arrives.
                pageNo = 0
                getData()
            }
        }
    }

    /**
     * 提交合同的取消
     */
    private fun cancelContractRequest(loanId: String) {
        // Credentials are read at call time. deleteDecorationLoan is called whichever account type
        // is stored.
        val token = getObject(AppConstants.getTokenKey(), "")
        val phone = getObject(AppConstants.getPhoneKey(), "")
        val userId = getObject(AppConstants.getUserIdKey(), "")
        val call = MainApp.getApiService().deleteDecorationLoan(phone, token, userId, loanId)
        // bindToLifecycle disposes the request at the lifecycle event opposite to the one it
        // started in. For example, a request started while resumed ends at onPause, and after that
        // no observer method runs.
        call
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(this.bindToLifecycle<ApiResponse>())
                .subscribe(object : Observer<Any> {
                    override fun onNext(o: Any) {
                        handleResponse(o as ApiResponse)

                    }

                    fun handleResponse(data: ApiResponse) {
                        // A true status shows a success toast and reloads page 0. A false status
                        // shows the server message as a warning and leaves the list unchanged.
                        if (data.status) {
                            MainApp.showToast(data.message, "remind_success")
                            pageNo = 0
                            getData()
                        } else {
                            MainApp.showToast(data.message, "remind_warn")
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Transport errors go to AppUtils.handleError; the list and views stay as
                        // they were.
                        AppUtils.handleError(e)
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onComplete() {

                    }

                })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getObject(key: String, defaultObject: T): T {
        // T is erased, so the cast is unchecked. A stored value whose type differs from the
        // default's throws ClassCastException where the caller uses it as T, not here.
        return PreferenceUtils.get(activity, key, defaultObject) as T
    }

    private fun getData() {
        // activity is null once the fragment is detached; then no request is made.
        if (activity == null) return
        token = PreferenceUtils.get(activity, AppConstants.getTokenKey(), "") as String
        accountPhone = PreferenceUtils.get(activity, AppConstants.getPhoneKey(), "") as String
        accountId = PreferenceUtils.get(activity, AppConstants.getUserIdKey(), "") as String
        val fqType = PreferenceUtils.get(activity, AppConstants.getFqTypeKey(), "") as String

        if (contractCall != null) {
            contractCall!!.unsubscribeOn(Schedulers.io())
        }
        // The reply of an earlier request still pending is dropped, so it cannot mix into this one's list.
        loadDisposable?.dispose()
        // The account type picks the endpoint. If it matches neither, no request is sent and
        // nothing on screen changes. Both requests send pageNo as a string and a page size of
        // "10".
        if (fqType == AppConstants.getRentingLoanType()) {
            contractCall = MainApp.getApiService().getRentingLoans(
                    accountId!!, accountPhone!!, token!!, contractCode, pageNo.toString(), "10")
            // doOnSubscribe keeps the Disposable so that the next getData can drop this request.
            contractCall!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.bindToLifecycle<LoanItemDAO>())
                    .doOnSubscribe { loadDisposable = it }
                    .subscribe(Consumer<Any> { t -> handleRentingLoans(t as LoanItemDAO) }, Consumer<Any> { t -> handleLoadError(t as Throwable) })

        } else if (fqType == AppConstants.getDecorationLoanType()) {
            contractCall = MainApp.getApiService().getDecorationLoanList(
                    accountId!!, accountPhone!!, token!!, contractCode, pageNo.toString(), "10")
            contractCall!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.bindToLifecycle<LoanItemDAO>())
                    .doOnSubscribe { loadDisposable = it }
                    .subscribe(Consumer<Any> { t -> handleDecorationLoans(t as LoanItemDAO) }, Consumer<Any> { t -> handleLoadError(t as Throwable) })
        }
    }

    /**
     * A null reply or null contracts returns without touching the list or views. Otherwise pageNo
     * and totalPage are taken from the reply, and pull-up sends that pageNo back unchanged.
     */
    private fun handleRentingLoans(dao: LoanItemDAO?) {
        if (dao == null || dao.contracts.contracts == null)
            return
        // Page 0 replaces the list (a cancel and the retry reload page 0 without clearing it).
        if (pageNo == 0) {
            list.clear()
        }
        list.addAll(dao.contracts.contracts)
        adapter!!.notifyDataSetChanged()
        totalPage = dao.contracts.totalPage
        pageNo = dao.contracts.pageNo
        // Shows the server's totalCount, not the number of rows loaded so far.
        requireView().findViewById<TextView>(R.id.countnum).text = dao.contracts.totalCount.toString()

        requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
        // A non-empty adapter shows the list; an empty one shows ll_not_audit instead. Both
        // branches hide ll_not_wifi.
        if (adapter!!.count > 0) {
            requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
        } else {
            requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.VISIBLE
        }
    }

    /**
     * Same steps as handleRentingLoans, for the decoration endpoint, so any change must be made in
     * both.
     */
    private fun handleDecorationLoans(dao: LoanItemDAO?) {
        if (dao == null || dao.contracts.contracts == null)
            return
        if (pageNo == 0) {
            list.clear()
        }
        list.addAll(dao.contracts.contracts)
        adapter!!.notifyDataSetChanged()
        totalPage = dao.contracts.totalPage
        pageNo = dao.contracts.pageNo
        requireView().findViewById<TextView>(R.id.countnum).text = dao.contracts.totalCount.toString()

        requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
        if (adapter!!.count > 0) {
            requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
        } else {
            requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.VISIBLE
        }
    }

    /**
     * Shows ll_not_wifi and hides the list and the empty view. The rows stay in list for the next
     * successful reply.
     */
    private fun handleLoadError(e: Throwable) {
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.VISIBLE
        e.printStackTrace()
    }

    private fun setupRefresh() {
        // BOTH enables pull-down to reload and pull-up to load more.
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).mode = PullToRefreshBase.Mode.BOTH
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // Pull-down empties the rows at once, before the reply arrives.
                pageNo = 0
                list.clear()
                adapter!!.notifyDataSetChanged()
                getData()
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // For example, a reply with pageNo 3 and totalPage 3 makes pull-up show "暂无更多"
                // after 500 ms and close the refresh indicator. Otherwise getData sends pageNo as
                // the last reply set it; this code does not increment it.
                if (pageNo == totalPage) {
                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).postDelayed({
                        // The page's view may have gone meanwhile, e.g. when the list's view was rebuilt.
                        if (view == null) return@postDelayed
                        requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
                        MainApp.showToast("暂无更多", "")
                    }, 500)
                } else {
                    getData()
                }
            }
        })
    }

    private fun showStatusPicker() {
        // A new picker is built on each open. setSelectOptions runs after show to preselect the
        // current type.
        picker = OptionsPickerView<String>(activity)
        picker!!.setPicker(statusTitles)
        picker!!.setCyclic(false)
        picker!!.setCancelable(true)
        picker!!.show()
        picker!!.setSelectOptions(type)
        picker!!.setOnOptionsSelectListener(object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int) {
                requireView().findViewById<TextView>(R.id.sortname).text = statusTitles[options1]
                // Picking the current option only rewrites the label. Picking another resets
                // paging, clears the rows and loads the new status code from page 0.
                if (type != options1) {
                    pageNo = 0
                    totalPage = 0
                    type = options1
                    contractCode = statusCodes[options1]
                    list.clear()
                    adapter!!.notifyDataSetChanged()
                    getData()
                }
            }
        })
        picker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(o: Any?) {
                picker!!.dismiss()
            }
        })
    }

    // Support Fragment 28 has no requireView(): the view once onCreateView has returned it.
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
}
