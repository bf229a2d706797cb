/*
 * Gives fragments the same offline toast on resume and preference-backed userId, token and
 * telphone as the activity base. Each property goes through getObject, which reads with the
 * activity captured in onAttach, so they should be read only after attachment. A missing value
 * falls back to the empty string, and a null read throws TypeCastException.
 */
package com.veltalia.online.ui.activity

import android.app.Activity

import com.trello.rxlifecycle2.components.support.RxFragment
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.util.ConnectivityUtil
import com.veltalia.online.util.Logger
import com.veltalia.online.util.PreferenceUtils

open class BaseFragment:RxFragment() {
    /**
     * Set in onAttach and used as the preferences context by getObject.
     */
    private var mActivity: Activity? = null
    val userId : String
        get() {
            return getObject(AppConstants.userIdKey, "")
        }
    val token : String
        get() {
            return getObject(AppConstants.tokenKey, "")
        }
    val telphone : String
        get() {
            return getObject(AppConstants.phoneKey, "")
        }

    override fun onResume() {
        super.onResume()
        if (ConnectivityUtil.isNetworkAvailable(activity)) {
            Logger.d("net", "has net")
        } else {
            showToast("无法获取网络", "remind_warn")
        }
    }

    fun showToast(message: String, type: String) {
        MainApp.showToast(message, type)
    }
    fun <T : Any> getObject(key: String, defaultObject: T): T {
        val value = PreferenceUtils.get(mActivity, key, defaultObject)
        return if (value != null) {
            value as T
        } else throw TypeCastException("null cannot be cast to non-null type T")
    }
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
