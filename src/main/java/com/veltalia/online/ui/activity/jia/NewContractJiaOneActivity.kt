/*
 * Collects decoration-contract images for a loan, uploads each one to Qiniu storage, and then
 * patches the loan with the image paths before moving on to NewContractJiaTwoActivity. imgEntList
 * and labels are parallel lists that back the grid adapter; an empty string in imgEntList marks
 * the slot where the next picture goes. A pick runs in a fixed order: onItemClick stores
 * selectPosition, the popup starts the gallery or camera, onActivityResult compresses the picture
 * to compressedPath, getQiNiuToken fetches an upload token, and uploadFile stores the resulting
 * key at selectPosition. submitContract joins the non-empty entries with buildImageParams and
 * sends them.
 */
package com.veltalia.online.ui.activity.jia

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View

import io.reactivex.Observer

import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.tbruyelle.rxpermissions2.RxPermissions
import com.veltalia.online.R
import com.veltalia.online.adapter.UpImageAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseActivity
import com.veltalia.online.ui.activity.PhotoActivity
import com.veltalia.online.ui.model.ContractBean
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.QiniuResp
import com.veltalia.online.ui.widget.ConfirmDialog
import com.veltalia.online.ui.widget.popup.PhotoSelectPopup
import com.veltalia.online.util.JpegUtils
import com.veltalia.online.util.Logger
import com.veltalia.online.util.AppUtils

import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

import kotlinx.android.synthetic.main.activity_new_contract.*

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class NewContractJiaOneActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the picture decoded in onActivityResult; replaceImageAt recycles it once the upload
     * has replaced a slot.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * Set by camera() before the capture intent starts, so the camera branch of onActivityResult
     * can find the file the camera wrote.
     */
    private var capturePath: String? = null


    /**
     * Created in onCreate with an auto-selected zone and used by uploadFile.
     */
    private var uploader: UploadManager? = null
    /**
     * Path of the compressed JPEG that uploadFile sends; each new pick overwrites it.
     */
    private var compressedPath: String? = null
    private var cameraFile: File? = null
    /**
     * Stays null unless the screen was opened for editing, in which case getData fills it from the
     * intent.
     */
    private var loanDetails: LoanDetailDAO? = null
    /**
     * Grid position of the last tapped item; the upload callback writes the new key here, so it
     * must not change between the pick and the end of the upload.
     */
    private var selectPosition = 0
    private var adapter: UpImageAdapter? = null
    private var loanId: String? = null

    //用于传递的内容     装修合同
    private var imgEntList = ArrayList<String>()
    private var labels = ArrayList<String>()


    //判断上一个页面是
    private var beFrom: String = ""

    /**
     * In edit mode the lists are filled from the passed loan details; otherwise they start with
     * one empty slot. Any exception while reading the extras is caught and printed, so the screen
     * still opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract)
        // Two columns per grid row.
        val layoutManager = GridLayoutManager(this, 2)
        scroll_grid.layoutManager = layoutManager
        scroll_grid.itemAnimator = DefaultItemAnimator()

        setToolbar()
        setToolbarColor()
        //初始化七牛上传

        val config = com.qiniu.android.storage.Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build()
        uploader = UploadManager(config)
        try {
            loanId = intent.getStringExtra("loanId")
            beFrom = intent.getStringExtra("beFrom")
            //接收从上一页面传过来的资料
            iv_progressbar.setImageResource(R.mipmap.decorate2_2x)
            if (this.beFrom == AppConstants.fromEditContract) {
                getData()
            } else {
                imgEntList.add("")
                labels.add("装修合同")

            }
            // Runs after the lists are filled because the adapter is built over those same lists.
            initViews()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //动态去申请权限
        requestRights(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    private fun initViews() {
        adapter = UpImageAdapter(this, imgEntList, labels)
        scroll_grid.adapter = adapter
        bar_left.setOnClickListener(this)
        btn_submit.setOnClickListener(this)

    }


    /**
     * The submit button counts the non-empty entries in imgEntList; with at least one image it
     * submits, otherwise it shows a warning toast. For example, ["/k1", ""] gives a count of 1.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bar_left -> finish()
            R.id.btn_submit -> {

                var uploadedCount = 0
                imgEntList
                        .filterNot { it == "" }
                        .forEach {
                            uploadedCount++
                        }
                if (uploadedCount > 0)
                    submitContract()
                else {
                    showToast("装修合同资料不全", "remind_warn")
                }

            }
        }

    }

    /**
     * 装修合同提交
     *
     */
    private fun submitContract() {
        // The PATCH runs on the IO scheduler and its result is delivered on the main thread. On
        // status true it opens step two and passes the loan details received through the intent,
        // or the response when there were none.
        showLoading()
        val callback = object : Observer<LoanDetailDAO> {
            override fun onNext(data: LoanDetailDAO) {
                if (data.status) {
                    hideLoading()
                    val intent = Intent(this@NewContractJiaOneActivity, NewContractJiaTwoActivity::class.java)
                    intent.putExtra("beFrom", beFrom)
                    intent.putExtra("loanId", loanId)
                    if (loanDetails != null)
                        intent.putExtra("loanDetails", loanDetails)
                    else
                        intent.putExtra("loanDetails", data)

                    startActivity(intent)
                    finish()
                } else {
                    hideLoading()
                    showToast(data.message, "remind_warn")
                }
            }

            override fun onError(e: Throwable) {
                AppUtils.handleError(e)
                hideLoading()
            }

            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
            }

            override fun onComplete() {
            }

        }
        val imageParams = buildImageParams(imgEntList)
        // loanId is asserted non-null here, so the screen must be started with a "loanId" extra.
        MainApp.getApiService()
                .patchDecorationLoanByPath(userId, loanId!!, telphone, token, imageParams)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(callback)

    }

    /**
     * Casts the "loanDetails" extra directly, so edit mode needs that extra to be present. If the
     * contract has attachments, loadAttachments rebuilds the lists; otherwise the screen uses one
     * empty slot, as in the non-edit path.
     */
    private fun getData() {
        this.loanDetails = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
        val contract = loanDetails!!.contract

        if (contract != null && contract.loanAttachDetailEntity != null && contract.loanAttachDetailEntity.size > 0) {
            loadAttachments(contract)
        } else {
            imgEntList.add("")
            labels.add("装修合同")

        }
    }

    /**
     * Clears imgEntList and copies every attachment path into it, then adds one empty slot with an
     * empty label. labels is not cleared, so it is expected to be empty at this point. Two
     * attachments give [p1, p2, ""].
     */
    private fun loadAttachments(bean: ContractBean) {
        val attachList = bean.loanAttachDetailEntity
        imgEntList.clear()
        val size = attachList.size
        for (i in 0 until size) {
            imgEntList.add(attachList[i].path)
            labels.add("装修合同")

        }
        imgEntList.add("")
        labels.add("")
    }

    /**
     * Presumably bound from the item layout. It records the tapped adapter position, which the
     * later upload result is written to.
     */
    fun onItemClick(view: View) {
        selectPosition = scroll_grid.getChildAdapterPosition(view)
        showPickMenu(selectPosition, imgEntList.size)


    }


    /**
     * Gallery and camera start a new pick for position. The view option opens the image already
     * stored at that position, which may be an empty string for the add slot; the toast appears
     * only when position is not below size.
     */
    private fun showPickMenu(position: Int, size: Int) {
        val menuWindow = PhotoSelectPopup(this, View.OnClickListener { view ->
            when (view.id) {
                R.id.tv_gallery -> gallery()
                R.id.tv_camera -> camera()
                R.id.tv_select -> {
                    if (size > position)
                        openPhoto(imgEntList[position])
                    else {
                        showToast("暂无上传", "")
                    }
                }
                else -> {
                }
            }
        })
        menuWindow.showAtLocation(ll_parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    private fun openPhoto(bitmapUrl: String) {
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putExtra("bitmapUrl", bitmapUrl)
        startActivity(intent)
    }

    /**
     * Results arrive in onActivityResult under requestGallery.
     */
    fun gallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, AppConstants.requestGallery)
    }

    /* 拍照*/
    fun camera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE

        var file: File
        val dir = StringBuffer()

        if (isSdCardMounted()) {
            dir.append(Environment.getExternalStorageDirectory().toString() + "/child_temp/")
        } else {
            dir.append(Environment.getRootDirectory().path + "/child_temp/")
        }

        file = File(dir.toString())
        if (!file.exists()) {
            file.mkdirs()
        }

        file = File(file, System.currentTimeMillis().toString() + ".jpeg")

        capturePath = file.path
        val imageUri: Uri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file)
        } else {
            imageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", file)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, AppConstants.requestCamera)
    }


    private fun isSdCardMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }


    /**
     * Both branches decode the image, compress it at quality 20 into ybej_biz/<millis>.jpeg on
     * external storage, and then start the token-then-upload chain. In the gallery branch, a
     * compression exception shows a format toast and stops before any upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AppConstants.requestGallery) {
            if (data != null) {
                val uri = data.data
                capturePath = AppUtils.getRealPathFromUri(this, uri)
                if (uri != null) {
                    showLoading()
                    currentBitmap = loadBitmap(uri)
                    try {
                        val timestamp = System.currentTimeMillis()
                        if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {

                            File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                        }
                        compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timestamp.toString() + ".jpeg"
                        JpegUtils.compress(currentBitmap, 20, compressedPath, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        MainApp.showToast("上传的图片不符合格式", "")
                        hideLoading()
                        return
                    }

                    getQiNiuToken()

                }
            }
        } else if (requestCode == AppConstants.requestCamera) {
            // The camera branch rebuilds a URI for capturePath and continues only if the camera
            // actually produced a file there. If external storage is not mounted, it shows a
            // save-failure toast instead.
            val imageUri: Uri?
            if (isSdCardMounted()) {
                cameraFile = File(capturePath!!)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    imageUri = Uri.fromFile(cameraFile)
                } else {
                    imageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", cameraFile!!)
                }
                if (imageUri != null) {
                    if (cameraFile!!.isFile) {
                        showLoading()
                        currentBitmap = loadBitmap(imageUri)
                        val timestamp = System.currentTimeMillis()
                        if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {

                            File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                        }
                        compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timestamp.toString() + ".jpeg"
                        JpegUtils.compress(currentBitmap, 20, compressedPath, true)
                        getQiNiuToken()

                    }
                }
            } else {
                showToast("保存失败", "remind_warn")
                hideLoading()
            }
        }
        // This call runs for every request code after the handling above.
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * The Qiniu key is stored with a leading "/" at selectPosition, and then appendEmptySlot adds
     * a new add slot if none is left. A failed upload is only logged. The loading indicator is
     * hidden in both cases.
     */
    private fun uploadFile(fileName: String, token: String) {
        uploader!!.put(File(compressedPath!!), fileName, token, object : UpCompletionHandler {
            override fun complete(key: String?, info: com.qiniu.android.http.ResponseInfo, response: JSONObject?) {
                if (info.isOK()) {
                    Logger.e("qiniu", "Upload Success")
                    replaceImageAt(selectPosition, imgEntList, "/" + key)
                    appendEmptySlot()
                } else {
                    Logger.e("qiniu", "Upload Fail:" + com.google.gson.Gson().toJson(info))
                }
                hideLoading()
            }
        }, null)
    }

    /**
     * The return inside forEach exits appendEmptySlot itself, so any existing empty entry stops it
     * before it adds anything. The list therefore gains an empty slot only when the upload filled
     * the last one.
     */
    private fun appendEmptySlot() {

        imgEntList
                .filter { it.isEmpty() }
                .forEach { return }
        imgEntList.add("")
        labels.add("")
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Requests an upload token with 10-second connect and read timeouts. The response is parsed
     * into QiniuResp on OkHttp's callback thread, and the upload starts only when the message
     * equals "SUCCESS". Every other outcome, including parse errors and network failure, hides the
     * loading indicator.
     */
    fun getQiNiuToken() {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder().get().url("https://files.vendor.example/jsp/controller.jsp?action=getToken").build())
                .enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val gson = com.google.gson.Gson()
                            val data = gson.fromJson(response.body()!!.string(), QiniuResp::class.java)
                            if (data != null) {
                                // Destructures QiniuResp into the token and the status message, in
                                // that order.
                                val (token, message) = data
                                if (message == "SUCCESS") {
                                    // AppUtils generates the storage key, which becomes the file
                                    // name of the upload.
                                    val filename = AppUtils.getQiNiuKey()
                                    uploadFile(filename, token)
                                } else {
                                    hideLoading()
                                }
                            } else {
                                hideLoading()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            hideLoading()
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        AppUtils.handleError(e)
                        hideLoading()
                    }
                })
    }

    /**
     * Replace image on specified position
     */
    private fun replaceImageAt(position: Int, lists: MutableList<String>, fileName: String) {
        // Setting the slot updates the adapter's data, since the adapter was built over these
        // lists. The decoded bitmap is no longer needed once its compressed copy is uploaded, so
        // it is recycled here.
        lists[position] = fileName
        adapter!!.notifyDataSetChanged()
        if (currentBitmap != null && !currentBitmap!!.isRecycled) {
            currentBitmap!!.recycle()
            System.gc()
        }


    }


    /**
     * Returns null when decoding fails; JpegUtils.compress then receives that null.
     */
    private fun loadBitmap(data: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data)
        } catch (e: Exception) {
            Log.e("[Android]", e.message)
            Log.e("[Android]", "目录为：" + data)
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Every key press is consumed and shows the exit confirmation; only confirming closes the
     * screen without saving the uploaded images.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val confirmDialog = ConfirmDialog(this, R.style.edit_AlertDialog_style02, "退出将不保存此页面上传内容是否退出？", "否", "是",
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onConfirm() {
                        finish()
                    }

                    override fun onCancel() {
                    }
                })
        confirmDialog.show()

        return true

    }

    /**
     * 拼接图片参数：路径,6_序号，多项以分号分隔
     */
    private fun buildImageParams(allImgPath: MutableList<String>): String {
        var result = ""
        var j = 0
        for (i in 0 until allImgPath.size) {

            if (!allImgPath[i].isEmpty()) {
                j++
                if (allImgPath.subList(i + 1, allImgPath.size).all { it.isEmpty() }) {
                    result += allImgPath[i] + "," + 6 + "_" + j
                } else {
                    result += allImgPath[i] + "," + 6 + "_" + j + ";"
                }
            }
        }
        return result
    }


    /**
     * 申请权限
     */
    fun requestRights(rights: Array<String>) {
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(*rights)
                .subscribe(object : Observer<Boolean> {
                    override fun onNext(granted: Boolean) {
                        if (!granted) {
                            showToast("请在程序设置中授予应用应有的权限", "")
                            finish()
                        }
                    }

                    override fun onError(e: Throwable) {


                    }

                    override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                    }

                    override fun onComplete() {
                    }

                })

    }
}
