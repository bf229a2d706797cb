/*
 * Exposes methods that JavaScript in the given WebView can call to finish the host activity and to
 * read the stored user id and token from preferences. Both values default to an empty string.
 */
package com.veltalia.online.jsbridge

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.veltalia.online.config.AppConstants
import com.veltalia.online.util.PreferenceUtils

class WebJsBridge(private val activity: Activity, private val webView: WebView) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getObject(key: String, defaultObject: T): T {
        return PreferenceUtils.get(activity, key, defaultObject) as T
    }

    @JavascriptInterface
    fun close() {
        activity.finish()
    }

    @JavascriptInterface
    fun getUserId(): String {
        return getObject(AppConstants.userIdKey, "")
    }

    @JavascriptInterface
    fun getToken(): String {
        return getObject(AppConstants.tokenKey, "")
    }

}
