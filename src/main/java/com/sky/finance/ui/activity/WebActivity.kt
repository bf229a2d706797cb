/*
 * Shows a web page in a WebView, taking its URL and heading from the launching intent, and answers
 * the page's file-input requests with an image picked from the device or a new camera photo.
 * onCreate reads the extras and calls setupWebView, which configures settings, a JavaScript
 * bridge, link handling and a chrome client. When the page asks for a file, the chrome client
 * stores the page's callback and openImageChooser prepares an output URI in cameraImageUri, then
 * launches a chooser. onActivityResult hands the returned URIs, or that prepared URI, to the
 * stored callback and clears it.
 */
package com.sky.finance.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veltalia.online.R
import com.veltalia.online.jsbridge.WebJsBridge
import com.veltalia.online.ui.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*
import java.io.File
import java.lang.ref.WeakReference

class WebActivity : BaseActivity() {
    /**
     * Single-URI callback, which onActivityResult consults only when mUploadCallbackAboveL is
     * null.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Set by onShowFileChooser. A non-null value marks a pending file request that
     * onActivityResult must answer.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri?>>? = null
    var mActivity: WeakReference<Activity>? = null
    private var url = ""
    private var title = ""
    /**
     * Output target given to camera apps. It becomes the answer when a successful result carries
     * no data, so it must be set before the chooser returns.
     */
    private var cameraImageUri: Uri? = null

    companion object {
        /**
         * Request code that ties the chooser launch in openImageChooser to its result in
         * onActivityResult.
         */
        private val FILE_CHOOSER_REQUEST = 1
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        mActivity = WeakReference(this)
        // Both extras must be present. A missing extra gives null, and assigning null to these
        // non-null String fields throws.
        title = intent.getStringExtra("title")
        url = intent.getStringExtra("url")
        title_tv!!.text = title
        setupWebView()
    }

    private fun setupWebView() {
        left_menu.setOnClickListener { finish() }
        webView!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS/** 支持内容重新布局 */
        webView!!.settings.useWideViewPort = true
        webView!!.setVerticalScrollbarOverlay(true)

        webView!!.settings.domStorageEnabled = true
        webView!!.settings.javaScriptEnabled = true
        // Exposes the bridge to page scripts as the global object named android.
        webView!!.addJavascriptInterface(WebJsBridge(this, webView!!), "android")
        webView!!.loadUrl(url)
        webView!!.webViewClient = object : WebViewClient() {
            // tel: links open in an external app through ACTION_VIEW, and http and https links
            // reload in this same view. Returning true for every URL keeps the WebView from
            // navigating on its own, so other schemes are not loaded.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url!!.startsWith("tel:")) {
                    // 处理拨打电话URL Scheme的相关代码
                    val telIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(telIntent)
                    return true
                }
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view!!.loadUrl(url)

                }
                return true
            }
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView that onReceiveValue will be called later, from
            // onActivityResult, with URIs or with null.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                mUploadCallbackAboveL = filePathCallback
                openImageChooser()
                return true
            }
        }

    }


    override fun onResume() {
        super.onResume()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null) return
            // Null when the user cancelled or no intent came back.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            if (mUploadCallbackAboveL != null) {
                handleFileChooserResult(requestCode, resultCode, intent)
            } else if (mUploadMessage != null) {
                if (result == null) {
                    mUploadMessage!!.onReceiveValue(cameraImageUri)
                    mUploadMessage = null
                } else {
                    mUploadMessage!!.onReceiveValue(result)
                    mUploadMessage = null
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileChooserResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Ignores results for other request codes, or when no array callback is waiting.
        if (requestCode != FILE_CHOOSER_REQUEST || mUploadCallbackAboveL == null)
            return
        var results: Array<Uri?>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                // Camera apps given EXTRA_OUTPUT usually return no intent, so the photo is read
                // from cameraImageUri.
                results = arrayOf(cameraImageUri!!)
            } else {
                val dataString = intent.dataString

                // Multiple picks arrive as clipData. For example, two selected images with no
                // dataString give a two-element array.
                val clipData = intent.clipData
                if (clipData != null) {
                    results = arrayOfNulls(clipData.itemCount)
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        results[i] = item.uri
                    }
                }
                // A data string, when present, replaces any clipData array with a single URI.
                if (dataString != null)
                    results = arrayOf(Uri.parse(dataString))
            }
        }
        if (results != null) {
            mUploadCallbackAboveL!!.onReceiveValue(results)
            mUploadCallbackAboveL = null
        } else {
            // On cancel this passes null, which the WebView treats as no file chosen. Clearing the
            // field afterwards lets the next request start fresh.
            results = if (resultCode == Activity.RESULT_OK) arrayOf(cameraImageUri!!) else null
            mUploadCallbackAboveL!!.onReceiveValue(results)
            mUploadCallbackAboveL = null
        }
        return
    }

    private fun openImageChooser() {
        val pictureDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
                "MyApp")
        if (!pictureDir.exists()) {
            pictureDir.mkdirs()
        }
        // The millisecond timestamp gives each capture its own file name, such as
        // IMG_<millis>.jpg.
        val imagePath = pictureDir.toString() + File.separator + "IMG_" + System.currentTimeMillis().toString() + ".jpg"
        val imageFile = File(imagePath)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraImageUri = Uri.fromFile(imageFile)
        } else {
            cameraImageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider",
                    imageFile)
        }
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val allIntents = ArrayList<Parcelable>()
        val cameraApps = packageManager
                .queryIntentActivities(captureIntent, 0)
        // Builds one explicit intent per camera activity, each writing its photo to the prepared
        // URI.
        for (res in cameraApps) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.`package` = packageName
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            allIntents.add(intent)
        }
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentIntent.type = "image/*"
        val chooserIntent = Intent.createChooser(contentIntent, "Image Chooser")
        // Adds the camera intents to the chooser next to the apps that handle image content.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the child views before destroy releases the WebView's resources.
        webView.removeAllViews()
        webView.destroy()
    }

}
