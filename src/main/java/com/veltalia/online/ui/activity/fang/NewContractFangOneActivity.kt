/*
 * Collects five lease-contract photos, one per grid slot, and submits them before moving on to
 * NewContractFangTwoActivity. Tapping a slot records its position and opens a popup to pick from
 * the gallery, take a photo or preview the current entry. A picked or captured image is decoded,
 * written again as a JPEG under external storage, then an HTTP call fetches an upload token and
 * UploadManager sends the file, after which the slot's entry becomes "/" plus the upload key.
 * selectPosition, compressedImagePath and selectedBitmap carry one pick through these asynchronous
 * steps, so a new pick before the previous upload finishes replaces them. Submitting requires
 * every slot filled, patches the lease info through apiService and forwards loan details to the
 * next page.
 */
package com.veltalia.online.ui.activity.fang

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

import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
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
import com.veltalia.online.util.AppUtils

import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

import kotlinx.android.synthetic.main.activity_new_contract.*

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit

class NewContractFangOneActivity : BaseActivity(), View.OnClickListener {

    /**
     * Decoded picked image, kept until its upload succeeds, when updateImageAt recycles it.
     */
    private var selectedBitmap: Bitmap? = null

    //用于保存相机拍照的文件路径
    private var currentImagePath: String? = null

    //上传文件
    private var uploadManager: UploadManager? = null

    /**
     * Adapter position of the slot being filled; the upload completion handler reads it to know
     * which entry to replace.
     */
    private var selectPosition: Int = 0
    // 适配器数据源
    private var imageEntries: ArrayList<String> = ArrayList()

    /**
     * Slot titles in slot order; their count decides how many entries initAdapter creates, which
     * is five.
     */
    private var pageTitles: List<String>? = null

    private var imageAdapter: UpImageAdapter? = null
    /**
     * File the camera was told to write to, rebuilt from currentImagePath when the result arrives.
     */
    private var cameraFile: File? = null
    /**
     * Path of the recompressed JPEG written in onActivityResult; uploadImage sends this file, not
     * the original image.
     */
    private var compressedImagePath: String? = null

    /**
     * Loan id from the "loanId" extra; submitContract asserts it is non-null and forwards it to
     * the next page.
     */
    private var loanId: String? =null

    /**
     * Value of the "beFrom" extra; equal to AppConstants.fromEditContract it triggers getData, and
     * it is passed on unchanged to the next page.
     */
    private var fromPage : String = ""

    /**
     * Set only on the edit path by getData; when non-null it is forwarded instead of the server
     * response.
     */
    private var loanDetails: LoanDetailDAO? = null

    /**
     * The "images" extra; when non-empty, its items at indexes 0 to 5 overwrite the contract's
     * agency and identityHold fields before forwarding.
     */
    private var uploadedImages: ArrayList<String>? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract)
        // A camera app may outlast this activity: the photo's path and slot come back from the saved state.
        currentImagePath = savedInstanceState?.getString("currentImagePath")
        selectPosition = savedInstanceState?.getInt("selectPosition") ?: 0

        // Two columns, so the five slots show as a grid of two per row.
        val layoutManager = GridLayoutManager(this, 2)
        scroll_grid.layoutManager = layoutManager

        scroll_grid.itemAnimator = DefaultItemAnimator()

        setToolbar()
        setToolbarColor()

        //上传文件设置
        val config = com.qiniu.android.storage.Configuration.Builder()
                .zone(com.qiniu.android.common.AutoZone.autoZone)
                .build()
        // Built once with AutoZone configuration and reused for every slot's upload.
        uploadManager = UploadManager(config)

        // A missing "beFrom" extra makes the assignment to the non-null fromPage throw, which
        // skips everything after it in this block, adapter setup included.
        try {
            loanId = intent.getStringExtra("loanId")
            fromPage = intent.getStringExtra("beFrom")

            // Must be set before initAdapter, which sizes imageEntries from these titles.
            pageTitles = Arrays.asList(
                    "合同甲乙方信息页",
                    "房屋地址页",
                    "房屋面积页",
                    "房租金额页",
                    "签字盖章页")

            iv_progressbar.setImageResource(R.mipmap.rent2_2x)

            initAdapter()

            uploadedImages = intent.getStringArrayListExtra("images")

            // Runs after initAdapter because fillImagesFromContract writes by index into the five
            // entries it creates.
            if (fromPage == AppConstants.fromEditContract) {
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the camera target path and chosen slot across recreation, matching the keys read back
     * in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentImagePath", currentImagePath)
        outState.putInt("selectPosition", selectPosition)
    }

    /**
     * Adds one empty string per title; an empty string is the marker for an unfilled slot that the
     * submit check looks for.
     */
    private fun initAdapter() {
        for (i in pageTitles!!.indices) {
            // 初始化数据源
            imageEntries.add("")
        }

        // 初始化适配器
        imageAdapter = UpImageAdapter(this, imageEntries, pageTitles!!)
        scroll_grid.adapter = imageAdapter

        // 设置监听
        bar_left.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    /**
     * 设置监听
     *
     * @param v 点击组件
     */
    override fun onClick(v: View) {
        when (v.id) {
        // 后退
            R.id.bar_left -> finish()
        // 提交
            R.id.btn_submit -> {
                // Any slot still holding the empty marker stops submission with a warning.
                for (image in imageEntries) {
                    if (image == null || image == "") {
                        showToast("租赁合同资料不全", "remind_warn")
                        return
                    }
                }
                // imageEntries is sized by initAdapter from the five titles, so this normally goes
                // to submitContract.
                if(imageEntries.size != 5)
                    showToast("房屋图片必须传5张","")
                else
                    submitContract()

            }
        }
    }

    /**
     * Sends the five slot entries in slot order; only a response with status true moves to the
     * next page, otherwise the server message is shown.
     */
    private fun submitContract() {
        showLoading()
        MainApp.apiService.patchRentingLeaseInfo(userId, loanId!!, telphone, token, imageEntries[0], imageEntries[1], imageEntries[2], imageEntries[3],imageEntries[4]).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(object : io.reactivex.Observer<LoanDetailDAO> {
            override fun onNext(loanDetailDAO: LoanDetailDAO) {

                if(loanDetailDAO.status){
                    hideLoading()

                    val intent = Intent(this@NewContractFangOneActivity,NewContractFangTwoActivity::class.java)
                    intent.putExtra("beFrom",fromPage)
                    intent.putExtra("loanId",loanId)

                    // On the edit path the details passed in are forwarded; otherwise the fresh
                    // response from the patch call is.
                    if(loanDetails != null){ //修改图片后加载

                        if(uploadedImages  != null){
                            // Six items are read (indexes 0 to 5) once the list is non-empty.
                            if(uploadedImages!!.size > 0){
                                loanDetails!!.contract.agencyInfo = uploadedImages!![0]
                                loanDetails!!.contract.agencyAddress = uploadedImages!![1]
                                loanDetails!!.contract.agencyDate = uploadedImages!![2]
                                loanDetails!!.contract.agencyRent = uploadedImages!![3]
                                loanDetails!!.contract.agencyStamp = uploadedImages!![4]
                                loanDetails!!.contract.identityHold = uploadedImages!![5]

                            }
                        }
                        intent.putExtra("loanDetails",loanDetails)

                    } else { //第一次进入加载我发布借款中的数据

                        if(uploadedImages  != null){
                            if(uploadedImages!!.size > 0){
                                loanDetailDAO.contract.agencyInfo = uploadedImages!![0]
                                loanDetailDAO.contract.agencyAddress = uploadedImages!![1]
                                loanDetailDAO.contract.agencyDate = uploadedImages!![2]
                                loanDetailDAO.contract.agencyRent = uploadedImages!![3]
                                loanDetailDAO.contract.agencyStamp = uploadedImages!![4]
                                loanDetailDAO.contract.identityHold = uploadedImages!![5]

                            }
                        }
                        intent.putExtra("loanDetails",loanDetailDAO)
                    }



                    startActivity(intent)
                    // Finishing means Back from the next page does not return to this one.
                    finish()
                } else {
                    hideLoading()
                    showToast(loanDetailDAO.message, "remind_error")
                }

            }

            // Network or parse failures go to AppUtils.handleError; the loading indicator is
            // hidden on both error and non-success paths.
            override fun onError(t: Throwable) {
                AppUtils.handleError(t)
                hideLoading()
            }


            // The Disposable is not kept, so the request is not cancelled if the activity is
            // destroyed.
            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

            }

            override fun onComplete() {
                // complete
            }
        })
    }

    /**
     * Only called on the edit path; the "loanDetails" extra is cast directly to LoanDetailDAO.
     */
    private fun getData() {
        loanDetails = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
        fillImagesFromContract(loanDetails!!.contract)
    }

    /**
     * The lease fields map onto slots in the same order as pageTitles: parties, address, area,
     * rent, signature page.
     */
    private fun fillImagesFromContract(contractBean: ContractBean) {
        imageEntries[0] = contractBean.leaseInfo
        imageEntries[1] = contractBean.leaseAddress
        imageEntries[2] = contractBean.leaseArea
        imageEntries[3] = contractBean.leaseRent
        imageEntries[4] = contractBean.leaseStamp
    }

    /**
     * Takes the tapped item view; its adapter position becomes the slot that the later pick,
     * camera and upload fill.
     */
    fun onItemClick(view: View) {
        //获取选择项的position
        // Kept in a field because the chosen slot is needed again after the picker, camera and
        // upload finish.
        selectPosition = scroll_grid.getChildAdapterPosition(view)

        showPickDialog(selectPosition, imageEntries.size)
    }

    /**
     * @param position 当前点击的item位置
     * @param count    当前上传的图片的数量
     */
    private fun showPickDialog(position: Int, count: Int) {
        // The popup offers gallery, camera and preview; gallery and camera start activities whose
        // results come back in onActivityResult.
        PhotoSelectPopup(this, View.OnClickListener { v ->
            when (v.id) {
                R.id.tv_gallery -> gallery()// 相册
                R.id.tv_camera -> camera()// 拍照
                R.id.tv_select -> {
                    // count is imageEntries.size, so preview opens only for a position inside the
                    // list.
                    if (count > position) {
                        openPhotoPreview(imageEntries[position])
                    } else {
                        showToast("暂无上传", "")
                    }
                }
            }
        }).showAtLocation(ll_parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    /**
     * Passes the stored entry, which after an upload is "/" plus the key, under "bitmapUrl".
     */
    private fun openPhotoPreview(path: String) {
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putExtra("bitmapUrl", path)
        startActivity(intent)
    }

    /**
     * 点击图库，从图库选取图片
     */
    fun gallery() {
        //选择图片
        val intent = Intent(Intent.ACTION_PICK)
        // Any image MIME type is accepted by the picker.
        intent.type = "image/*"
        // requestGallery marks gallery results and requestCamera camera results in onActivityResult.
        startActivityForResult(intent, AppConstants.requestGallery)
    }

    /**
     * 点击拍照
     */
    fun camera() {
        //调用相机拍照
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        //判断内存卡是否可用，可用的话就进行存储
        val dirPath = StringBuffer()

        // Uses a child_temp folder on external storage when mounted, otherwise under the system
        // root directory.
        if (isSdCardMounted()) {

            val sd = Environment.getExternalStorageDirectory()

            dirPath.append(sd.toString() + "/child_temp/")

        } else {

            val sd = Environment.getRootDirectory()

            dirPath.append(sd.getPath() + "/child_temp/")
        }

        val dir = File(dirPath.toString())

        if (!dir.exists()) {
            dir.mkdirs()
        }
        //用当前时间给取得的图片命名
        val picFile = File(dir, System.currentTimeMillis().toString() + ".jpeg")

        // Stored so onActivityResult can find the captured file, including after recreation
        // through onSaveInstanceState.
        currentImagePath = picFile.path

        var currentImageUri: Uri
        //目前兼容 Build.VERSION_CODES.N 及以上版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            currentImageUri = Uri.fromFile(picFile)
        } else {
            // From Android N on, a content URI from FileProvider is used; the authority string
            // must match the provider declared for the app.
            currentImageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", picFile)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, currentImageUri)//将拍取的照片保存到指定URI

        startActivityForResult(intent, AppConstants.requestCamera)
    }

    private fun isSdCardMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    //data是返回的结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Holds the image URI from either branch, which is then decoded into selectedBitmap.
        var bitmapUri: Uri? = null

        //相册
        if (requestCode == AppConstants.requestGallery) {
            // A null result, such as when the picker returns nothing, leaves everything unchanged.
            if (null != data) {
                bitmapUri = data.data
                currentImagePath = AppUtils.getRealPathFromUri(this, bitmapUri)
                if (bitmapUri != null) {
                    showLoading()
                    selectedBitmap = decodeBitmap(bitmapUri)
                    try {
                        // The current time in milliseconds names the compressed file, e.g.
                        // 1700000000000.jpeg inside ybej_biz.
                        val timeStamp = System.currentTimeMillis()
                        if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {
                            //建立文件夹
                            File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                        }
                        compressedImagePath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp.toString() + ".jpeg"
                        JpegUtils.compress(selectedBitmap, 20, compressedImagePath, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        MainApp.showToast("上传的图片不符合格式", "")
                        hideLoading()
                        return
                    }

                    // The token fetch, and so the upload, happens only after compression
                    // succeeded; a failure returns early with a toast.
                    getQiNiuToken()
                }
            }
        }
        //拍照
        else if (requestCode == AppConstants.requestCamera) {
            //判断内存卡是否可用，可用的话就进行存储
            if (isSdCardMounted()) {
                // Relies on currentImagePath set by camera() or restored from saved state.
                cameraFile = File(currentImagePath!!)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    bitmapUri = Uri.fromFile(cameraFile)
                } else {
                    bitmapUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", cameraFile!!)
                }
                // If the camera wrote no file, isFile is false and nothing further happens.
                if (null != bitmapUri && cameraFile!!.isFile) {
                    showLoading()
                    selectedBitmap = decodeBitmap(bitmapUri)
                    val timeStamp = System.currentTimeMillis()
                    if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {
                        //建立文件夹
                        File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                    }
                    compressedImagePath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp.toString() + ".jpeg"
                    JpegUtils.compress(selectedBitmap, 20, compressedImagePath, true)

                    getQiNiuToken()
                }
            } else {
                // Shown when external storage is not mounted at the time the camera returns.
                showToast("保存失败", "remind_warn")
                hideLoading()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 上传图片到七牛
     * @param key 文件名
     * @param token 七牛token令牌
     */
    private fun uploadImage(key: String, token: String) {
        // Uploads the recompressed file under the given key with the token from getQiNiuToken.
        val imageFile = File(compressedImagePath!!)

        uploadManager!!.put(imageFile, key, token, UpCompletionHandler { key, info, response ->
            //上传完成之后调用
            if (info.isOK()) {
                Log.i("qiniu", "Upload Success")
            } else {
                Log.i("qiniu", "Upload Fail")
            }
            Log.i("qiniu", "/$key,\r\n $info,\r\n $response")

            if (info.isOK())
                // Only a successful upload fills the slot; for a key "k1" the entry at
                // selectPosition becomes "/k1".
                updateImageAt(selectPosition, imageEntries, "/$key")

            // Runs on success and failure, ending the loading started in onActivityResult.
            hideLoading()
        }, null)
    }

    /**
     * 获取七牛token
     */
    fun getQiNiuToken() {
        // A new client with 10 second connect and read timeouts is built for each token request.
        val httpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
        val tokenRequest = Request.Builder().get().url("https://image.host.example/jsp/controller.jsp?action=getToken").build()
        // The OkHttp callbacks run on a background thread, and uploadImage is started from there.
        httpClient.newCall(tokenRequest).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                AppUtils.handleError(e)
                hideLoading()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body()!!
                    val result = responseBody.string() ?: return
                    // A null parse result hides the loading indicator and stops.
                    val qiniuResp = com.google.gson.Gson().fromJson(result, QiniuResp::class.java) ?: return hideLoading()

                    // Only state "SUCCESS" leads to an upload; any other state just hides the
                    // loading indicator.
                    if (qiniuResp.state == "SUCCESS") {
                        val token = qiniuResp.token //七牛token令牌

                        val key: String = AppUtils.getQiNiuKey()

                        uploadImage(key, token)
                    } else {
                        hideLoading()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    hideLoading()
                }
            }
        })
    }

    /**
     * @param position 上传的位置
     * @param list     适配器数据源
     * @param url      图片url
     */
    private fun updateImageAt(
            position: Int,
            list: MutableList<String>,
            url: String) {

        // Replaces the slot's entry, then refreshes the whole grid so the new image shows.
        list[position] = url

        imageAdapter!!.notifyDataSetChanged()

        // The bitmap is no longer needed once the compressed file is uploaded, so it is recycled
        // if not already.
        selectedBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                // 提醒系统及时回收
                System.gc()
            }
        }
    }

    /**
     * Returns null on any decoding failure after logging the message and the URI.
     */
    private fun decodeBitmap(uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null

        try {
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (e: Exception) {
            Log.e("[Android]", e.message)
            Log.e("[Android]", "目录为：" + uri)

            e.printStackTrace()
        }

        return bitmap
    }

    /**
     * Every key, Back included, opens the confirm dialog and is consumed by returning true, since
     * keyCode is not checked.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        val dialog = ConfirmDialog(
                this@NewContractFangOneActivity,
                R.style.edit_AlertDialog_style02,
                "退出将不保存此页面上传内容是否退出？",
                "否",
                "是",
                object : ConfirmDialog.ConfirmDialogListener {
                    // Confirming closes the page without saving uploads; cancelling leaves it
                    // open.
                    override fun onConfirm() {
                        finish()
                    }

                    override fun onCancel() {

                    }
                })

        dialog.show()
        return true
    }

}
