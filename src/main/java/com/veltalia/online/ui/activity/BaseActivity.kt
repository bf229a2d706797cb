/*
 * Provides a shared base for screens. Each instance joins ActivityStack in onCreate and leaves it
 * in onDestroy, tints the status bar on KitKat and later, and shows a toast on every resume when
 * no network is found. User fields such as token and userId are read from PreferenceUtils through
 * getObject on every access, with an empty-string default, so they reflect the latest stored
 * values. setToolbar wires the title bar; it must run after the layout holding bar_rl, bar_center
 * and bar_left is set, and before setToolbarColor.
 */
package com.veltalia.online.ui.activity

import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.widget.LoadingDialog
import com.veltalia.online.ui.widget.SystemBarTint
import com.veltalia.online.util.ActivityStack
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.ConnectivityUtil
import com.veltalia.online.util.Logger
import com.veltalia.online.util.PreferenceUtils

open class BaseActivity: RxAppCompatActivity() {
    open var bar_rl: RelativeLayout? = null
    open var barLeft: ImageView? = null
    open var bar_center: TextView? = null
    // the stored value is never read; the getter always checks the network
    open var isInternetConnected: Boolean = false
        get() {
            return ConnectivityUtil.isNetworkAvailable(this)
        }
    /**
     * Like the other string properties below, the getter ignores the backing field and reads
     * preferences on each access; a missing key yields the empty default.
     */
    open var realName : String = ""
        get() {
            return getObject(AppConstants.realNameKey, "")
        }
    open var userName : String = ""
        get() {
            return getObject(AppConstants.usernameKey, "")
        }
    open var userId : String = ""
        get() {
            return getObject(AppConstants.userIdKey, "")
        }
    val commercialId: String
        get() = getObject(AppConstants.commercialIdKey, "")
    open var token : String = ""
        get() {
            return getObject(AppConstants.tokenKey, "")
        }
    open var telphone : String = ""
        get() {
            return getObject(AppConstants.phoneKey, "")
        }
    var fqType : String = ""
        get() {
            return getObject(AppConstants.fqTypeKey, "")
        }
    var userLevel : String = ""
        get() {
            return getObject(AppConstants.userLevelKey, "")
        }
    /**
     * Unlike the other user fields, writes here are persisted through PreferenceUtils, so setting
     * it changes what later reads return.
     */
    open var userOnlineState : Boolean
        get() {
            return getObject(AppConstants.isOnlineKey, false)
        }
        set(value) {
            PreferenceUtils.put(this, AppConstants.isOnlineKey, value)
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4以上
            setTranslucentStatus(true)
            val tintManager = SystemBarTint(this)
            tintManager.setStatusBarVisible(true)
            tintManager.setStatusBarBackground(R.color.tab_color_sel)
        }
        // Paired with the removal in onDestroy, so an activity stays in the stack from creation
        // until destruction.
        ActivityStack.getInstance().add(this)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun setTranslucentStatus(on: Boolean) {
        val win = window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        // OR sets the translucent-status bit, and AND with its inverse clears only that bit,
        // leaving other window flags as they were; reassigning attributes applies the change.
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to a screen while offline shows the warning again.
        if (ConnectivityUtil.isNetworkAvailable(this)) {
            Logger.d("net", "has net")
        } else {
            showToast("无法获取网络", "remind_warn")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().remove(this)
    }

    fun showToast(message: String, type: String) {
        MainApp.showToast(message, type)
    }

    open fun showLoading() {
        LoadingDialog.show(this);
    }

    open fun hideLoading() {
        LoadingDialog.dismissLoading();
    }

    /**
     * Returns the stored value for key, or the default, cast unchecked to T; a null result throws
     * TypeCastException instead of returning.
     */
    open fun <T> getObject(key: String, defaultObject: T): T {
        val value = PreferenceUtils.get(this, key, defaultObject)
        return if (value != null) {
            value as T
        } else throw TypeCastException("null cannot be cast to non-null type T")
    }

    /**
     * A null object is ignored, so this cannot clear a key; the previous value stays.
     */
    fun <T> setObject(key: String, `object`: T?) {
        if (`object` != null)
            PreferenceUtils.put(this, key, `object`)
    }

    /**
     * AndroidManifest中获取label作为标题并设置
     */
    fun setToolbar() {
        try {
            val info = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            // The title falls back in order: non-localized label, then loadLabel, then the string
            // at labelRes, each tried only while the title is still empty.
            var title = ""
            if (info.nonLocalizedLabel != null) {
                title = info.nonLocalizedLabel!!.toString()
            }
            if (TextUtils.isEmpty(title)) {
                title = info.loadLabel(packageManager) as String
            }
            if (TextUtils.isEmpty(title)) {
                title = resources.getString(info.labelRes)
            }
            setToolbar(title)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the component is not found, the trace is printed and setToolbar(title) is never
            // called, so the bar fields stay unset.
            e.printStackTrace()
        }

    }

    /**
     * 设置标题
     */
    fun setToolbar(title: String) {
        // Views are looked up on each call, so the layout with these ids must already be set; a
        // missing view makes the !! below throw.
        bar_center = findViewById<TextView> (R.id.bar_center)
        bar_rl = findViewById<RelativeLayout> (R.id.bar_rl)
        barLeft = findViewById<ImageView>(R.id.bar_left)
        bar_rl!!.setBackgroundColor(resources.getColor(R.color.white))
        bar_center!!.text = title
        // The left icon closes this activity.
        barLeft!!.setOnClickListener { finish() }
    }
    /**
     * Depends on the fields set by setToolbar(title); calling it first throws on the null views.
     */
    fun setToolbarColor(){
        bar_rl!!.setBackgroundColor(resources.getColor(R.color.main_blue))
        barLeft!!.setImageResource(R.mipmap.back_white)
        bar_center!!.setTextColor(resources.getColor(R.color.white))
    }
}
