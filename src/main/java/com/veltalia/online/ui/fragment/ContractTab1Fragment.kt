/*
 * Shows a paged, filterable list of the user's contracts in a pull-to-refresh list and lets the
 * user open or cancel one. Every load goes through getData, which reads the token, phone, user id
 * and loan type from preferences, picks an endpoint by that type, and asks for 10 rows of
 * contractState at pageNo. Replies append to mList, which the adapter shares, and a page-0 reply
 * replaces it. pageNo and totalPage then come from the reply and decide whether a pull-up asks for
 * more. The picker, pull-down, the tv_anew view, a successful cancel and the reset runnable posted
 * on resume or visibility all set pageNo, and for filter changes contractState, before calling
 * getData.
 */
package com.veltalia.online.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import io.reactivex.Observable

import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.trello.rxlifecycle2.components.support.RxFragment
import com.veltalia.online.R
import com.veltalia.online.adapter.ContractAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.event.ContractCancelEvent
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.fang.ContractFangDetailsActivity
import com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivity
import com.veltalia.online.ui.model.ApiResponse
import com.veltalia.online.ui.model.ContractBeanL
import com.veltalia.online.ui.model.LoanItemDAO
import com.veltalia.online.ui.widget.ConfirmDialog
import com.veltalia.online.ui.widget.pickerview.OptionsPickerView
import com.veltalia.online.ui.widget.pickerview.listener.OnPickerDismissListener
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.Logger
import com.veltalia.online.util.PreferenceUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class ContractTab1Fragment : RxFragment() {

    /**
     * Page number sent with the next request. It is set to 0 to reload from the start, and is
     * otherwise overwritten by the page number the last reply reported; it is never incremented
     * here.
     */
    protected var pageNo: Int = 0
    /**
     * Page count from the last reply. A pull-up when pageNo equals it shows a no-more toast
     * instead of loading.
     */
    protected var totalPage: Int = 0

    private var typePicker: OptionsPickerView<String>? = null
    private var contractAdapter: ContractAdapter? = null
    private var rootView: View? = null
    /**
     * Index of the selected filter into filterTitles and stateCodes alike. The picker preselects
     * it and reloads only when a different index is chosen.
     */
    private var type: Int = 0
    /**
     * Set in onCreate, so a visibility hint that arrives before the fragment is created posts no
     * reload.
     */
    private var created: Boolean = false
    /**
     * State filter passed to the list request. The argument read in onCreateView lasts only until
     * mRunnable sets this back to stateCodes[0].
     */
    private var contractState: String? = "01"
    /**
     * Parallel to filterTitles: the title at index i requests state stateCodes[i], so index 2
     * requests "05".
     */
    private val stateCodes = arrayOf("01", "04", "05")
    /**
     * Argument key whose value is stored as contractState.
     */
    private val titleKey = "title"
    /**
     * The same list instance is handed to ContractAdapter, so every change here must be followed
     * by notifyDataSetChanged.
     */
    private val mList = ArrayList<ContractBeanL>()
    private var loadRequest: Observable<LoanItemDAO>? = null
    /**
     * Refreshed from preferences on every getData call and sent with the request; null until the
     * first load.
     */
    private var token: String? = null
    private var accountPhone: String? = null
    private var accountId: String? = null
    private val filterTitles = FilterTitleList()
    /**
     * Delays and cancels mRunnable. Handler() without arguments binds to the looper of the thread
     * that constructs the fragment.
     */
    private val mHandler = Handler()
    /**
     * Subscription of the latest list request, disposed by getData before it starts another.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Shared by onResume and the visibility hint. It shows the first filter title, empties the
     * list and reloads from page 0 with the first filter's state, so the label and the list agree.
     */
    private val mRunnable = object : Runnable {
        override fun run() {
            requireView().findViewById<TextView>(R.id.sortname).setText(filterTitles.get(0))
            type = 0
            contractState = stateCodes[0]
            mList.clear()
            contractAdapter!!.notifyDataSetChanged()
            pageNo = 0
            totalPage = 0
            getData()
        }
    }

    /**
     * Fixed filter labels shown by the picker and the sortname label, in the same order as
     * stateCodes.
     */
    class FilterTitleList: ArrayList<String>() {
        init {
            this.add("全部")
            this.add("待商户补全")
            this.add("待用户补全")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null parent, so the layout root's own layout parameters are not applied
        // at this point.
        rootView = inflater.inflate(R.layout.fragment_tab_contract, null)
        arguments?.let {
            contractState = it.getString(titleKey)
        }
        return rootView
    }

    /**
     * Views are wired here, after onCreateView, because initViews reaches them through
     * requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    /**
     * Posted rather than run directly. Each return to the page resets the filter to the first
     * entry and reloads page 0.
     */
    override fun onResume() {
        super.onResume()
        mHandler.post(mRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        created = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reload still pending would look up the view that is gone.
        mHandler.removeCallbacks(mRunnable)
    }

    /**
     * Hosts such as ViewPager call this on page changes. Becoming visible schedules the reset 500
     * ms later, and hiding cancels one still waiting. If this and onResume both post it, the
     * second getData disposes the first request.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && created) {
            mHandler.postDelayed(mRunnable, 500)
        } else {
            mHandler.removeCallbacks(mRunnable)
        }
    }

    private fun initViews() {
        // Each listener passes onClick a freshly looked-up view, and onClick dispatches on that
        // view's id.
        rootView!!.findViewById<View>(R.id.tv_anew).setOnClickListener { onClick(requireView().findViewById(R.id.tv_anew)) }
        rootView!!.findViewById<View>(R.id.select_layout).setOnClickListener { onClick(requireView().findViewById(R.id.select_layout)) }
        // Needs the fragment to be attached, since activity is asserted non-null.
        contractAdapter = ContractAdapter(activity!!, mList)
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setAdapter(contractAdapter)
        setupRefresh()

        // List position p maps to mList[p - 1], so one row sits ahead of the first contract. The
        // stored loan type picks the screen: "01" and "02" open different details activities, an
        // empty type shows a toast, and any other value does nothing.
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setOnItemClickListener { parent, view, position, id ->
            val state = mList[position - 1].applyState
            val type = getObject(AppConstants.fqTypeKey, "")
            when (type) {
                "" -> MainApp.showToast("账号类型未确定，联系客服", "")
                "01" -> IntentUtil.startActivity(activity, ContractJiaDetailsActivity::class.java, "loanId", mList[position - 1].loanId, "contractType", state, "imgUrl", mList[position - 1].url, "update", mList[position - 1].isUpdate.toString())
                "02" -> IntentUtil.startActivity(activity, ContractFangDetailsActivity::class.java, "loanId", mList[position - 1].loanId, "contractType", state, "imgUrl", mList[position - 1].url, "update", mList[position - 1].isUpdate.toString())
            }
        }

        // A long press offers cancellation only for states 01, 02, 04, 09 and 13. Returning true
        // consumes the press for every row, so no item click follows it.
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).refreshableView.setOnItemLongClickListener { parent, view, position, id ->
            val state = mList[position - 1].applyState

            if (state == "02" || state == "01" || state == "04" || state == "09" || state == "13") {
                val dialog = ConfirmDialog(activity, R.style.edit_AlertDialog_style02, "是否取消", "不取消", "确定",
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun onConfirm() {
                                cancelContractRequest(mList[position - 1].loanId)
                            }

                            override fun onCancel() {}
                        })
                dialog.show()
            }
            true
        }
    }


    /**
     * tv_anew reloads page 0 under the current filter. The list is emptied only when the reply
     * arrives, because the reply handler clears it for page 0.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.select_layout -> showTypePicker()
            R.id.tv_anew -> {
                pageNo = 0
                getData()
            }
        }
    }

    /**
     * Sends the delete request for loanId with the stored credentials and casts the reply to
     * ApiResponse. On success it reloads page 0 and posts ContractCancelEvent to other
     * subscribers; on failure it shows the server message. Errors go to ErrorConsumer, and
     * bindToLifecycle ends the subscription with the fragment's lifecycle.
     */
    private fun cancelContractRequest(loanId: String) {
        val token = getObject(AppConstants.tokenKey, "")
        val phone = getObject(AppConstants.phoneKey, "")
        val userId = getObject(AppConstants.userIdKey, "")
        MainApp.apiService.deleteDecorationLoan(phone, token, userId, loanId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                .subscribe(object : Consumer<Any> {
                    override fun accept(t: Any) {
                        val response: ApiResponse = t as ApiResponse
                        if (response.status) {
                            MainApp.showToast(response.message, "remind_success")
                            pageNo = 0
                            getData()

                            EventBus.getDefault().post(ContractCancelEvent())
                        } else {
                            MainApp.showToast(response.message, "remind_warn")
                        }
                    }
                }, ErrorConsumer)

    }

    /**
     * Reads a preference and casts it to the default value's type. The cast is unchecked, so a
     * stored value of another type fails only where the result is used; getObject(key, "") is
     * expected to yield a String.
     */
    fun <T : Any> getObject(text: String, defaultValue: T): T {
        return PreferenceUtils.get(MainApp.appContext, text, defaultValue) as T
    }

    /**
     * Error handler for the cancel request; it prints the throwable's stack trace.
     */
    private object ErrorConsumer : Consumer<Any> {
        override fun accept(o: Any) {
            logError(o as Throwable)
        }

        fun logError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Credentials and loan type are read again on each call. If the type matches neither the
     * renting nor the decoration constant, nothing is requested and the list stays as it is.
     */
    private fun getData() {

        token = PreferenceUtils.get(activity, AppConstants.tokenKey, "") as String
        // accountPhone is read from the phone key and accountId from the user-id key, and both are
        // passed to the API in that order.
        accountPhone = PreferenceUtils.get(activity, AppConstants.phoneKey, "") as String
        accountId = PreferenceUtils.get(activity, AppConstants.userIdKey, "") as String
        val fqType = PreferenceUtils.get(activity, AppConstants.fqTypeKey, "") as String
        loadRequest?.unsubscribeOn(Schedulers.io())
        // The reply of an earlier request still pending is dropped, so it cannot mix into this one's list.
        loadDisposable?.dispose()
        // The renting and decoration branches differ only in the endpoint they call.
        if (fqType == AppConstants.rentingLoanType) {
            loadRequest = MainApp.apiService.getRentingLoans(accountId!!, accountPhone!!, token!!, contractState!!, "" + pageNo, "10")
            loadDisposable = loadRequest!!.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(object : Consumer<Any> {
                override fun accept(t: Any) {
                    handleLoans(t as LoanItemDAO)
                }

                fun handleLoans(dao: LoanItemDAO?) {
                    // A missing body or contracts list leaves the list, the counters and the views
                    // untouched.
                    if (dao == null || dao.contracts.contracts == null) return
                    // pageNo is read when the reply arrives: page 0 replaces the list, and any
                    // other page appends to it.
                    if (pageNo == 0) {
                        mList.clear()
                    }
                    mList.addAll(dao.contracts.contracts as MutableList<ContractBeanL>)
                    contractAdapter!!.notifyDataSetChanged()
                    // The counters come from the server. A reply with pageNo 2 and totalPage 2
                    // makes the next pull-up show the no-more toast instead of loading.
                    totalPage = dao.contracts.totalPage
                    pageNo = dao.contracts.pageNo
                    requireView().findViewById<TextView>(R.id.countnum).text = dao.contracts.totalCount.toString()
                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
                    // Exactly one of the list, the empty view ll_not_audit and the error view
                    // ll_not_wifi is shown. A zero-row result shows the empty view.
                    if (contractAdapter!!.count > 0) {
                        requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
                    } else {
                        requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.VISIBLE
                    }

                }
            }, object : Consumer<Any> {
                override fun accept(t: Any) {
                    handleError(t as Throwable)
                }

                // Any request error hides the list and shows ll_not_wifi, and mList keeps its
                // rows.
                fun handleError(e: Throwable) {
                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.VISIBLE
                    Logger.e("error", e.localizedMessage)
                    e.printStackTrace()
                }
            })
        } else if (fqType == AppConstants.decorationLoanType) {
            // Same handling as the renting branch, against the decoration list endpoint.
            loadRequest = MainApp.apiService.getDecorationLoanList(accountId!!, accountPhone!!, token!!, contractState!!, "" + pageNo, "10")
            loadDisposable = loadRequest!!.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(object : Consumer<Any> {
                override fun accept(t: Any) {
                    handleLoans(t as LoanItemDAO)
                }

                fun handleLoans(dao: LoanItemDAO?) {
                    if (dao == null || dao.contracts.contracts == null) return
                    if (pageNo == 0) {
                        mList.clear()
                    }
                    mList.addAll(dao.contracts.contracts as MutableList<ContractBeanL>)
                    contractAdapter!!.notifyDataSetChanged()
                    totalPage = dao.contracts.totalPage
                    pageNo = dao.contracts.pageNo
                    requireView().findViewById<TextView>(R.id.countnum).text = dao.contracts.totalCount.toString()
                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
                    if (contractAdapter!!.count > 0) {
                        requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
                    } else {
                        requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.VISIBLE
                    }

                }
            }, object : Consumer<Any> {
                override fun accept(t: Any) {
                    handleError(t as Throwable)
                }

                fun handleError(e: Throwable) {
                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.ll_not_audit).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.ll_not_wifi).visibility = View.VISIBLE
                    Logger.e("error", e.localizedMessage)
                    e.printStackTrace()
                }
            })
        }


    }


    /**
     * setup the loadmore & refresh listener
     */
    private fun setupRefresh() {
        // BOTH enables pull-down to reload and pull-up to load more.
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setMode(PullToRefreshBase.Mode.BOTH)
        requireView().findViewById<PullToRefreshListView>(R.id.mListView).setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // Pull-down clears the list at once and reloads page 0 under the current filter.
                pageNo = 0
                mList.clear()
                contractAdapter!!.notifyDataSetChanged()
                getData()
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>) {
                // On the last page no request is sent: after 500 ms the refresh is completed and a
                // toast is shown.
                if (pageNo == totalPage) {

                    requireView().findViewById<PullToRefreshListView>(R.id.mListView).postDelayed(object : Runnable {
                        override fun run() {
                            // The page's view may have gone meanwhile, e.g. when another tab was shown.
                            if (view == null) return

                            requireView().findViewById<PullToRefreshListView>(R.id.mListView).onRefreshComplete()
                            MainApp.showToast("暂无更多", "")
                        }
                    }, 500)
                } else {
                    getData()
                }
            }
        })
    }

    /**
     * show the picker dialog
     */
    private fun showTypePicker() {

        // A new picker is built on every call, with the current filter index preselected.
        typePicker = OptionsPickerView(activity)
        typePicker!!.setPicker(filterTitles)
        typePicker!!.setCyclic(false)
        typePicker!!.setCancelable(true)
        typePicker!!.show()
        typePicker!!.setSelectOptions(type)
        // The label follows any pick. State, counters and list are reset and reloaded only when
        // the index changes, so picking the current filter again does nothing more.
        typePicker!!.setOnOptionsSelectListener { options1, option2, options3 ->
            requireView().findViewById<TextView>(R.id.sortname).setText(filterTitles[options1])
            Logger.e("title", filterTitles[options1])
            if (this@ContractTab1Fragment.type != options1) {
                pageNo = 0
                totalPage = 0
                this@ContractTab1Fragment.type = options1
                contractState = stateCodes[options1]
                mList.clear()
                contractAdapter!!.notifyDataSetChanged()
                getData()
            }
        }
        typePicker!!.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(o: Any?) {
                typePicker!!.dismiss()
            }
        })
    }


    // Support Fragment 28 has no requireView(): the view once onCreateView has returned it.
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
}
