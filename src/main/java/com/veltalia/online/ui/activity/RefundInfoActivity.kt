/*
 * Shows a loan's repayment plan in a WebView. The loan id from the intent is Base64-encoded and
 * put into a URL template, and JavaScript, DOM storage and a bridge object named android are
 * enabled for the page. Links on the same scheme and host stay in the WebView, and other links are
 * handed to an external app.
 */
package com.veltalia.online.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.veltalia.online.R
import com.veltalia.online.jsbridge.WebJsBridge
import com.veltalia.online.util.Logger

import kotlinx.android.synthetic.main.activity_refund.*

private const val REPAYMENT_URL = "https://store.lender.example/page/loan/:id/repayment"

class RefundInfoActivity : BaseActivity() {

    private var loanId = ""
    private var repaymentUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund)
        setToolbar("还款计划")
        bar_rl!!.setBackgroundColor(resources.getColor(R.color.tab_color_sel))

        loanId = intent.getStringExtra("loanId")
        webview!!.setVerticalScrollbarOverlay(true)
        webview!!.settings.domStorageEnabled = true
        webview!!.settings.javaScriptEnabled = true
        webview!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webview!!.settings.useWideViewPort = true

        webview!!.addJavascriptInterface(WebJsBridge(this, webview), "android")

        bar_left.setOnClickListener { finish() }

        try {
            // NO_WRAP keeps the output on one line so no newline enters the URL; for example, the
            // id 123 becomes MTIz.
            loanId = String(
                Base64.encode(loanId.toByteArray(charset("utf-8")), Base64.NO_WRAP),
                charset("utf-8")
            )
            repaymentUrl = REPAYMENT_URL.replace(":id", loanId)
            Logger.e("url",repaymentUrl)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        webview!!.loadUrl(repaymentUrl)
        webview!!.webViewClient = InPageWebViewClient()
    }

    class InPageWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true cancels the WebView's own handling of every link: matching URLs are
            // loaded explicitly, others go to an external intent, and a null URL is dropped.
            if (url == null) {
                return true
            }
            if (isRepaymentSite(url)) {
                view!!.loadUrl(url)
            } else {
                try {
                    // ACTION_VIEW lets the system pick an app for the URL; if none exists, the
                    // exception is printed and nothing opens.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view!!.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            return true
        }

        /**
         * Only scheme and host are compared, ignoring case, so any path or port on the repayment
         * host stays in the WebView, while a subdomain counts as a different host.
         */
        private fun isRepaymentSite(url: String): Boolean {
            val target = Uri.parse(url)
            val base = Uri.parse(REPAYMENT_URL)
            return base.scheme.equals(target.scheme, ignoreCase = true) &&
                    base.host.equals(target.host, ignoreCase = true)
        }
    }


}
