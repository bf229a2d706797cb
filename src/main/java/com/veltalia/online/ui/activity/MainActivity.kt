/*
 * Runs the app's main screen: a radio group with two fragment tabs (a contract tab and a personal
 * tab) and a third button that opens a new-contract screen instead of a tab. Every onResume checks
 * the stored online flag and sends the user to login when it is false. Otherwise it shows the
 * contract tab again and reloads token, phone and account id from preferences before starting two
 * network requests that need them. The message-count response toggles a badge and stores the
 * count, and the permission response stores an upload flag. A popup limited to a time window is
 * scheduled once per activity instance.
 */
package com.veltalia.online.ui.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentTransaction
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.sky.finance.ui.activity.WebActivity
import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.fang.NewContractFangActivity
import com.veltalia.online.ui.activity.jia.NewContractJiaActivity
import com.veltalia.online.ui.fragment.ContractFragment
import com.veltalia.online.ui.fragment.MineFragment
import com.veltalia.online.ui.model.MessageCountDAO
import com.veltalia.online.ui.model.PermissionResp
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.PreferenceUtils

import kotlinx.android.synthetic.main.activity_index.*

class MainActivity : BaseActivity() {

    // Created on the first switch to its tab and afterwards only hidden or shown, so one instance
    // lasts for the activity's life.
    private var contractFragment: ContractFragment? = null
    // Null until the second tab is first opened; switchTab(1) creates it right after currentTab
    // becomes 1.
    private var mineFragment: MineFragment? = null
    private var isOnline: Boolean = false
    // Index passed to switchTab: 0 is the contract tab, 1 the personal tab; onResume re-applies
    // the tab only when this is 0.
    private var currentTab: Int = 0
    private var phone: String? = null
    private var accountId: String? = null
    // Flipped to true on the first onResume, so showAd is scheduled once per activity instance.
    private var isFirst = false
    // Holds the ad popup while it is shown and goes back to null on dismissal, so showAd knows
    // whether an older popup must be closed first.
    var popWindow: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)
        initTabLayout()
        initListener()
    }

    /**
     * 适配tab大小
     */
    private fun initTabLayout() {
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is each button's top
        // icon; only that icon is kept and the other sides are set to null.
        val drawables1 = radioBtnItem01!!.compoundDrawables
        val drawables2 = radioBtnItem02!!.compoundDrawables
        val drawables3 = radioBtnItem03!!.compoundDrawables
        // Scales to 80% with integer division: a 60x60 px icon becomes 48x48, and 61 px gives 244
        // / 5 = 48 after truncation.
        val zoomWidth1 = ((drawables1[1].minimumWidth) * 4 / 5)
        val zoomHeight1 = (drawables1[1].minimumHeight) * 4 / 5
        val bounds1 = Rect(0, 0, zoomWidth1, zoomHeight1)
        val zoomWidth2 = ((drawables2[1].minimumWidth) * 4 / 5)
        val zoomHeight2 = (drawables2[1].minimumHeight) * 4 / 5
        val bounds2 = Rect(0, 0, zoomWidth2, zoomHeight2)
        val zoomWidth3 = ((drawables3[1].minimumWidth) * 4 / 5)
        val zoomHeight3 = (drawables3[1].minimumHeight) * 4 / 5
        val bounds3 = Rect(0, 0, zoomWidth3, zoomHeight3)
        drawables1[1].bounds = bounds1
        drawables2[1].bounds = bounds2
        drawables3[1].bounds = bounds3
        // setCompoundDrawables uses the bounds just set on the drawable, which is what applies the
        // shrink.
        radioBtnItem01!!.setCompoundDrawables(null, drawables1[1], null, null)
        radioBtnItem02!!.setCompoundDrawables(null, drawables2[1], null, null)
        radioBtnItem03!!.setCompoundDrawables(null, drawables3[1], null, null)
    }

    /**
     * 事件
     */
    private fun initListener() {
        // The first two buttons store the tab index before switching, so onResume and
        // loadMessageCounts see which tab is current.
        mRadioGroup!!.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.radioBtnItem01 -> {
                    currentTab = 0
                    switchTab(currentTab)
                }
                R.id.radioBtnItem02 -> {
                    currentTab = 1
                    switchTab(currentTab)
                }
                R.id.radioBtnItem03 -> {
                    // The third tab never shows a fragment; it opens a new-contract screen chosen
                    // by the stored account type. Resetting currentTab to 0 makes the next
                    // onResume show the contract tab and recheck the first button. Any type other
                    // than "01" or "02" opens nothing and checks the first button again.
                    currentTab = 0
                    val fqType = getObject(AppConstants.fqTypeKey, "")
                    if (fqType == "") {
                        MainApp.showToast("账号类型未确定，联系客服", "")
                        // Checking the first button fires this listener again, which switches back
                        // to the contract tab.
                        radioBtnItem01!!.isChecked = true
                    } else if (fqType == "01") {
                        // Both branches pass the same beFrom extra; only the target screen differs
                        // by account type.
                        IntentUtil.startActivity(
                            this,
                            NewContractJiaActivity::class.java,
                            "beFrom",
                            AppConstants.fromNewContract
                        )
                    } else if (fqType == "02") {
                        IntentUtil.startActivity(
                            this,
                            NewContractFangActivity::class.java,
                            "beFrom",
                            AppConstants.fromNewContract
                        )
                    } else {
                        radioBtnItem01!!.isChecked = true
                    }
                }
            }
        }
    }

    override fun <T> getObject(key: String, defaultObject: T): T {
        // The unchecked cast means the caller's default fixes the expected type, for example false
        // for a Boolean flag and a String default for text.
        return PreferenceUtils.get(this, key, defaultObject) as T
    }

    /**
     * 切换tab
     */
    private fun switchTab(position: Int) {
        val ft = supportFragmentManager.beginTransaction()
        // Everything already added is hidden first, and then the requested fragment is added on
        // its first visit or shown after that, so only that tab is visible after the commit. Any
        // position other than 0 or 1 leaves all tabs hidden.
        hideFragments(ft)
        when (position) {
            0 -> {
                if (contractFragment == null) {
                    contractFragment = ContractFragment()
                    ft.add(R.id.index_layout, contractFragment!!)
                } else {
                    ft.show(contractFragment!!)
                }
            }
            1 -> {
                if (mineFragment == null) {
                    mineFragment = MineFragment()
                    ft.add(R.id.index_layout, mineFragment!!)
                } else {
                    ft.show(mineFragment!!)
                }
            }
            else -> {
            }
        }
        // Commits even after the state has been saved; such a change is then not part of the saved
        // state.
        ft.commitAllowingStateLoss()
    }


    override fun onResume() {
        super.onResume()
        isOnline = getObject(AppConstants.isOnlineKey, false)
        // finish() and return stop the rest of onResume, including the network calls, from running
        // when the user is not logged in.
        if (!isOnline) {
            IntentUtil.startActivity(this, LoginActivity::class.java)
            finish()
            return
        }
        // When tab 1 is active its fragment is left as it is.
        if (currentTab == 0) {
            switchTab(currentTab)
            radioBtnItem01!!.isChecked = true
        }

        // All three values are read again on each resume, so the requests below use the latest
        // stored credentials.
        token = PreferenceUtils.get(this, AppConstants.tokenKey, "") as String
        phone = PreferenceUtils.get(this, AppConstants.phoneKey, "") as String
        accountId = PreferenceUtils.get(this, AppConstants.userIdKey, "") as String

        loadMessageCounts()
        loadUploadPermission()
        if (!isFirst) {
            isFirst = !isFirst
            // Posts showAd to run 300 ms later on the main thread, after onResume has returned.
            Handler().postDelayed({ showAd() }, 300)

        }

    }

    /**
     * 隐藏fragment
     */
    private fun hideFragments(ft: FragmentTransaction) {
        if (contractFragment != null) {
            ft.hide(contractFragment!!)
        }
        if (mineFragment != null) {
            ft.hide(mineFragment!!)
        }
    }

    fun loadMessageCounts() {
        // The request runs on the IO scheduler and its result is handled on the main thread.
        // bindToLifecycle ties the subscription to the activity's lifecycle, and the empty error
        // handler ignores failures.
        MainApp.apiService.getMessageCounts(accountId!!, phone!!, token!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<MessageCountDAO>())
            .subscribe({ t ->
                if (t.status) {
                    val messageCounts = t.messageCounts
                    // A positive count is stored and shows the badge; zero or less hides the badge
                    // and stores 0, so the stored value matches what the server returned.
                    if (messageCounts > 0) {
                        PreferenceUtils.put(
                            this@MainActivity,
                            AppConstants.storeMessageCountKey,
                            messageCounts
                        )
                        iv_storeMessageCount!!.visibility = View.VISIBLE
                        // The personal fragment is refreshed only when it is the current tab,
                        // after the new count has been stored.
                        if (currentTab == 1){
                            mineFragment!!.updateStoreMessageCount()
                        }
                    }
                    else {
                        iv_storeMessageCount!!.visibility = View.GONE
                        PreferenceUtils.put(
                            this@MainActivity,
                            AppConstants.storeMessageCountKey,
                            0
                        )
                    }
                } else {
                    // A false status clears all stored preferences and opens login in place of
                    // this screen.
                    PreferenceUtils.clear(this)
                    IntentUtil.startActivity(this, LoginActivity::class.java)
                    this@MainActivity.finish()
                }
            }, { })
    }

    fun loadUploadPermission() {
        // Stores the upload-lease-contract permission flag; a false status or an error leaves the
        // previously stored value unchanged.
        MainApp.apiService.getPermissions(accountId!!, token!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<PermissionResp>())
            .subscribe({ t ->
                if (t.status) {
                    val isUploadLeaseContract = t.result.isUploadLeaseContract

                    setObject(AppConstants.isUploadKey, isUploadLeaseContract)
                }
            }, { })
    }

    fun showAd(){
        // Epoch milliseconds; the popup appears only while the current time is inside this
        // inclusive window, and outside it the method does nothing.
        val adStart = 1525104000000
        val adEnd =  1527696000000
        val now = System.currentTimeMillis()
        if (now >= adStart && now <= adEnd){
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val contentView = inflater.inflate(R.layout.dialog_ad, null)
            val img = contentView.findViewById<ImageView>(R.id.img)
            val close = contentView.findViewById<ImageView>(R.id.close)

            // Closes any popup still showing so that two are never stacked.
            if (popWindow != null) {
                popWindow!!.dismiss()
                popWindow = null
            }

            //创建PopupWindow
            popWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            popWindow!!.isFocusable = true// 设置PopupWindow可获得焦点
            popWindow!!.setOutsideTouchable(false)// 设置PopupWindow外部不可触摸
            // The popup fills the screen with a transparent background, so the inflated layout
            // alone decides what is visible.
            popWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popWindow!!.showAtLocation(rootlayout, Gravity.CENTER, 0, 0)

            close.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    popWindow!!.dismiss()
                    popWindow = null
                }
            })

            img.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    popWindow!!.dismiss()
                    popWindow = null
                    // The image tap closes the popup before opening the in-app web screen with a
                    // title and page address.
                    IntentUtil.startActivity(this@MainActivity, WebActivity::class.java,
                        "title", "活动详情",
                        "url", "https://d.eqxiu.com/s/k44YTdEZ"
                    )
                }
            })

        }
    }


}
