/*
 * Shows the signed-in user's page: a zooming scroll header with avatar and name, three counts with
 * proportional bars, a money total, a message badge and entries that open other screens.
 * onCreateView inflates the layout, and bindScrollViews attaches the header, zoom and content
 * views to the PullToZoomScrollViewEx and caches every view written to later. Each onResume
 * rereads stored profile values, refreshes the badge and calls getData, which fetches center info
 * for the current type and fills the counts and bars on the main thread. The type picker maps a
 * label index in DateLabelList to the same index in DateRangeList and refetches only when the type
 * changes.
 */
package com.veltalia.online.ui.fragment

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.sky.finance.ui.activity.WebActivity
import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseFragment
import com.veltalia.online.ui.activity.InfoRemindActivity
import com.veltalia.online.ui.activity.SetActivity
import com.veltalia.online.ui.model.InfoResp
import com.veltalia.online.ui.widget.pickerview.OptionsPickerView
import com.veltalia.online.ui.widget.pickerview.listener.OnPickerDismissListener
import com.veltalia.online.ui.widget.pulltozoom.PullToZoomScrollViewEx
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil

/**
 * 我的界面
 */
class MineFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set from each successful response's enable flag; while false the reward entry only shows a
     * toast, and it starts false, so taps before the first reply are refused.
     */
    private var enable = false

    /**
     * Last parsed counts; a value that fails to parse keeps its previous number, and sum1 is the
     * base that scales the other two bars.
     */
    private var sum1 = 0
    private var sum2 = 0
    private var sum3 = 0

    private var enterpriseName: String? = ""
    private var avatarUrl: String? = ""

    /**
     * Values sent as type, read by the same index as dateLabelList rows.
     */
    private val dateRangeList = DateRangeList()
    /**
     * Current range sent to getCenterInfo; it starts at the first entry of dateRangeList, so the
     * picker first preselects index 0.
     */
    private var type = "ALL"

    private lateinit var scrollView: PullToZoomScrollViewEx
    private lateinit var sum1View: TextView
    private lateinit var sum2View: TextView
    private lateinit var sum3View: TextView
    private lateinit var totalMoneyView: TextView
    private lateinit var sum1ImgView: ImageView
    private lateinit var sum2ImgView: ImageView
    private lateinit var sum3ImgView: ImageView
    lateinit var selectTypeView: TextView
    private lateinit var avatarView: SimpleDraweeView
    private lateinit var userNameView: TextView
    private lateinit var storeMessageCountView: TextView

    private lateinit var infoLayout: RelativeLayout
    private lateinit var bankLayout: LinearLayout

    /**
     * Rebuilt on every showTypePicker call, so it is only initialized after the first tap on the
     * select layout.
     */
    private lateinit var pickerView: OptionsPickerView<String>
    private val dateLabelList = DateLabelList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_index_mine, null)
        // On KITKAT and later the root gets top padding equal to the status bar height, so the
        // content starts below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val rootView = view.findViewById<LinearLayout>(R.id.rootlayout)
            rootView.setPadding(0, AppUtils.getStatusBarHeight(activity?.window), 0, 0)
        }
        scrollView = view.findViewById(R.id.scroll_view)
        // Views must be bound here before onResume writes to the cached fields.
        bindScrollViews(scrollView)
        setHeaderHeight(scrollView)

        return view
    }

    private fun bindScrollViews(scrollView: PullToZoomScrollViewEx) {
        // Header, zoom and content come from three separate layouts; the header holds the settings
        // button, avatar and name, and the content holds the counts, bars and entries.
        val headView = LayoutInflater.from(activity).inflate(R.layout.head_view, null)
        val zoomView = LayoutInflater.from(activity).inflate(R.layout.head_zoom_view, null)
        val contentView = LayoutInflater.from(activity).inflate(R.layout.head_content_view, null)

        scrollView.setHeaderView(headView)
        scrollView.setZoomView(zoomView)
        scrollView.setScrollContentView(contentView)

        // Header children are looked up through headerView and content children through
        // pullRootView, which only works after the three set calls above.
        scrollView.headerView.findViewById<View>(R.id.bar_iv_right).setOnClickListener(this)
        scrollView.headerView.findViewById<View>(R.id.iv_user_head).setOnClickListener(this)
        scrollView.pullRootView.findViewById<View>(R.id.award_layout).setOnClickListener(this)
        scrollView.pullRootView.findViewById<View>(R.id.bank_layout).setOnClickListener(this)
        scrollView.pullRootView.findViewById<View>(R.id.select_layout).setOnClickListener(this)
        sum1View = scrollView.pullRootView.findViewById(R.id.sum1)
        sum2View = scrollView.pullRootView.findViewById(R.id.sum2)
        sum3View = scrollView.pullRootView.findViewById(R.id.sum3)
        totalMoneyView = scrollView.pullRootView.findViewById(R.id.total_money)
        sum1ImgView = scrollView.pullRootView.findViewById(R.id.sum1_img)
        sum2ImgView = scrollView.pullRootView.findViewById(R.id.sum2_img)
        sum3ImgView = scrollView.pullRootView.findViewById(R.id.sum3_img)
        infoLayout =  scrollView.pullRootView.findViewById(R.id.info_layout)
        infoLayout.setOnClickListener(this)
        // bank_layout already has its click listener and is kept here so onResume can show or hide
        // it.
        bankLayout =  scrollView.pullRootView.findViewById(R.id.bank_layout)
        userNameView = scrollView.headerView.findViewById(R.id.tv_user_name)
        avatarView = scrollView.headerView.findViewById(R.id.iv_user_head)
        storeMessageCountView = scrollView.pullRootView.findViewById(R.id.tv_storeMessageCount)
        selectTypeView = scrollView.pullRootView.findViewById(R.id.select_type)
    }

    private fun setHeaderHeight(scrollView: PullToZoomScrollViewEx) {
        val dm = DisplayMetrics()
        //取得窗口属性
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        //窗口的高度
        val screenHeight = dm.heightPixels
        val screenWidth = dm.widthPixels
        // Header height is 9/16 of the screen width, e.g. width 1080 gives 9 * 67.5 = 607.5,
        // truncated to 607 px.
        val headerParams = LinearLayout.LayoutParams(screenWidth, (9.0f * (screenWidth / 16.0f)).toInt())
        scrollView.setHeaderLayoutParams(headerParams)
    }

    fun updateStoreMessageCount() {
        // Count read through getObject with default 0, so a missing value hides the badge.
        val storeMessageCount = getObject(AppConstants.storeMessageCountKey, 0)
        if (storeMessageCount == 0) {
            storeMessageCountView.visibility = View.GONE
        } else {
            storeMessageCountView.visibility = View.VISIBLE
        }

        // Counts above 99 are capped in the text, e.g. 150 shows 99+ while 99 shows 99.
        if (storeMessageCount <= 99) storeMessageCountView.text = storeMessageCount.toString() else storeMessageCountView.text = "99+"
    }

    override fun onResume() {
        super.onResume()

        // Profile values are reread on every resume, so changes made on other screens show when
        // returning here.
        avatarUrl = getObject(AppConstants.logoPathKey, "")
        if (avatarUrl != null && avatarUrl != "") {
            // A non-empty stored path becomes a full image URL by adding the host prefix; parse or
            // load errors are only printed.
            avatarUrl = "https://img.app.example/" + avatarUrl
            try {
                avatarView.setImageURI(Uri.parse(avatarUrl))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        enterpriseName = getObject(AppConstants.enterpriseNameKey, "")
        val salesmanLevel = getObject<String>(AppConstants.salesmanLevelKey, "")
        // Level 02 shows the phone number as the name and reveals the bank card entry; any other
        // level, empty included, shows the enterprise name and hides that entry.
        if ("02" == salesmanLevel) {
            userNameView.text = telphone
            bankLayout.visibility = View.VISIBLE
        } else {
            userNameView.text = enterpriseName
            bankLayout.visibility = View.GONE
        }
        // Badge and data refresh run after the profile fields, so each resume reloads the counts
        // for the current type.
        updateStoreMessageCount()
        getData()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bar_iv_right -> {
                //设置
                IntentUtil.startActivity(activity, SetActivity::class.java)
            }
            R.id.info_layout -> {
                //交易提醒
                IntentUtil.startActivity(activity, InfoRemindActivity::class.java)
            }
            R.id.award_layout -> {
                //成单奖励
                if (!enable) showToast("暂不支持该功能", "") else IntentUtil.startActivity(activity, WebActivity::class.java, "url", "https://store.app.example/page/merchant/reward", "title", "成单奖励")
            }
            R.id.bank_layout -> {
                //银行卡管理
                IntentUtil.startActivity(activity, WebActivity::class.java, "url", "https://store.app.example/page/merchant/bank/card", "title", "银行卡管理")
            }
            R.id.select_layout -> {
                //选择类型
                showTypePicker()
            }
        }
    }

    private fun getData() {
        // Sends the current type with the user id, phone and token; work runs on the io scheduler
        // and results arrive on the main thread, where the views can be set.
        MainApp.getApiService().getCenterInfo(userId, telphone, token, type)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(bindToLifecycle<InfoResp>())
                .subscribe({resp->
                    if (resp.status==true) {
                        // Only a response whose status is exactly true updates anything; a false
                        // or null status leaves the page as it was.
                        enable = resp.enable!!
                        // With no count object, the counts, total and bars keep their last values.
                        if (resp.count != null) {
                            try {
                                // Each count parses separately, so a non-numeric deal keeps the
                                // old sum2 while total and ing still update.
                                sum1 = Integer.parseInt(resp.count.total)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                sum2 = Integer.parseInt(resp.count.deal)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                sum3 = Integer.parseInt(resp.count.ing)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            sum1View.text = sum1.toString()
                            sum2View.text = sum2.toString()
                            sum3View.text = sum3.toString()
                            totalMoneyView.text = resp.count.money.toString() + ""

                            var img1Width = 0.0f
                            var img2Width = 0.0f
                            var img3Width = 0.0f
                            // The first bar is full length, screenWidth * 0.52. The other two
                            // bars are scaled against sum1, e.g. full length 520 with sum1 = 40
                            // and sum2 = 10 gives 130.
                            if (sum1 != 0) {
                                img1Width = AppConstants.screenWidth * 0.52f
                            }
                            if (sum2 != 0) {
                                img2Width = sum2.toFloat() * AppConstants.screenWidth * 0.52f / sum1
                            }
                            if (sum3 != 0) {
                                img3Width = sum3.toFloat() * AppConstants.screenWidth * 0.52f / sum1
                            }
                            // With no total to scale against, the other bars stay at width 0 too.
                            if (sum1 == 0) {
                                img2Width = 0.0f
                                img3Width = 0.0f
                            }
                            // Each bar is 10 dp tall, converted to pixels with density, e.g.
                            // density 3.0 gives 30 px.
                            val barHeightDp = 10
                            run {
                                val img1HeightPx = barHeightDp * AppConstants.density
                                // The cast needs each bar's parent to be a LinearLayout, and
                                // layoutParams is assigned back so the new size is applied.
                                val params = sum1ImgView.layoutParams as LinearLayout.LayoutParams
                                params.height = img1HeightPx.toInt()
                                params.width = img1Width.toInt()
                                sum1ImgView.layoutParams = params
                                val img2HeightPx = barHeightDp * AppConstants.density
                                val params2 = sum2ImgView.layoutParams as LinearLayout.LayoutParams
                                params2.height = img2HeightPx.toInt()
                                params2.width = img2Width.toInt()
                                sum2ImgView.layoutParams = params2
                                val img3HeightPx = barHeightDp * AppConstants.density
                                val params3 = sum3ImgView.layoutParams as LinearLayout.LayoutParams
                                params3.height = img3HeightPx.toInt()
                                params3.width = img3Width.toInt()
                                sum3ImgView.layoutParams = params3
                            }
                        }
                    }
                }, ErrorPrinter.instance)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showTypePicker() {
        // A new picker is built on each tap and shows the dateLabelList labels in one non-cyclic
        // column.
        pickerView = OptionsPickerView(activity)
        pickerView.setPicker(dateLabelList)
        pickerView.setCyclic(false)
        pickerView.setCancelable(true)
        pickerView.show()
        // Preselects the row of the current type by its position in dateRangeList, e.g.
        // CURRENT_MONTH gives index 2.
        pickerView.setSelectOptions(dateRangeList.indexOf(type))
        pickerView.setOnOptionsSelectListener { options1, options2, options3 ->
            selectTypeView.text = dateLabelList[options1]
            if (type != dateRangeList[options1]) {
                type = dateRangeList[options1]
                getData()
            }
        }
        pickerView.setOnDismissListener(object : OnPickerDismissListener {
            override fun onDismiss(o: Any?) {
                pickerView.dismiss()
            }
        })
    }
}
