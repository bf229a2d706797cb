/*
 * Collects five lease-contract photos, one per grid slot, and submits the stored image paths to
 * the loan's lease-info endpoint. Tapping a slot records selectPosition and opens a popup to pick
 * from the gallery, shoot with the camera, or view the current image. The chosen picture is
 * decoded and re-compressed into a timestamped JPEG on external storage. An upload token is then
 * fetched over HTTP and the file is put to Qiniu; on success "/" plus the key is written into
 * imgEntList at selectPosition and the grid refreshes. In the edit flow the five entries are
 * pre-filled from the passed loan details.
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

import io.reactivex.Observer

import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.veltalia.online.R
import com.veltalia.online.adapter.UpImageAdapter
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseActivity
import com.veltalia.online.ui.activity.CodeActivity
import com.veltalia.online.ui.activity.PhotoActivity
import com.veltalia.online.ui.model.ContractBean
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.QiniuResp
import com.veltalia.online.ui.widget.ConfirmDialog
import com.veltalia.online.ui.widget.popup.PhotoSelectPopup
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.JpegUtils
import com.veltalia.online.config.AppConstants

import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_new_contract.*

import org.json.JSONObject

/**
 * Also acts as the click listener for the back bar and the submit button; onItemClick is public
 * and takes the tapped grid item view.
 */
class NewContractFangOneUpLoadActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the most recently decoded picture; updateImage recycles it once an upload succeeds.
     */
    private var bitmap: Bitmap? = null
    /**
     * Camera output path or resolved gallery path; the camera result rebuilds its File from this
     * value, so it is saved in onSaveInstanceState.
     */
    private var filePath: String? = null
    /**
     * Path of the re-compressed JPEG that uploadToQiniu reads; each new pick overwrites it.
     */
    private var compressedPath: String? = null
    private var cameraFile: File? = null
    private var loanDetail: LoanDetailDAO? = null
    /**
     * Slot index that the next successful upload fills; it is read when the upload completes, not
     * when it starts.
     */
    private var selectPosition = 0
    private var adapter: UpImageAdapter? = null
    private var intentImages: ArrayList<String>? = null
    private var loanId: String? = null
    /**贷款的面的一些相关照片*/
    private var imgEntList = ArrayList<String>()
    /**
     * Compared with AppConstants.fromEditContract to decide whether the slots are pre-filled.
     */
    private var beFrom = ""
    /**
     * One label per slot; its size sets how many entries setupViews puts in imgEntList.
     */
    private var titles: List<String>? = null

    /**
     * Built in onCreate, before any upload can be started.
     */
    private lateinit var uploadManager: UploadManager

    /**
     * setupViews must run before getData, because fillContract writes indices 0 to 4 of the list
     * that setupViews fills with empty strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_contract)
        // A camera app may outlast this activity: the photo's path and slot come back from the saved state.
        filePath = savedInstanceState?.getString("filePath")
        selectPosition = savedInstanceState?.getInt("selectPosition") ?: 0
        // Two columns, so the five slots fill three rows.
        val gridLayoutManager = GridLayoutManager(this, 2)
        scroll_grid.layoutManager = gridLayoutManager
        scroll_grid.itemAnimator = DefaultItemAnimator()
        setToolbar()
        setToolbarColor()

        //1.创建配置config
        val config = com.qiniu.android.storage.Configuration.Builder()
                // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                .zone(com.qiniu.android.common.AutoZone.autoZone)
                .build()
        //2.创建uploadManager
        uploadManager = UploadManager(config)
        // An exception while reading extras or filling slots is only printed, and the activity
        // stays open.
        try {
            loanId = intent.getStringExtra("loanId")
            beFrom = intent.getStringExtra("beFrom")
            // Set before setupViews, which reads it with !!.
            titles = listOf("合同甲乙方信息页", "房屋地址页", "房屋面积页", "房租金额页", "签字盖章页")
            iv_progressbar.setImageResource(R.mipmap.rent2_2x)
            setupViews()
            intentImages = intent.getStringArrayListExtra("images")
            if (beFrom == AppConstants.fromEditContract) {
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Lets a camera result reach the right file and slot after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("filePath", filePath)
        outState.putInt("selectPosition", selectPosition)
    }

    /**
     * Adds one empty string per title, so a fresh screen has five empty slots. The adapter
     * receives this same list, so later writes by index appear after notifyDataSetChanged.
     */
    private fun setupViews() {

        var size = titles!!.size
        for (i in 0 until size) {
            imgEntList.add("")
        }
        adapter = UpImageAdapter(this, imgEntList, titles!!)
        scroll_grid.adapter = adapter
        bar_left.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bar_left -> finish()
            R.id.btn_submit -> {
                // Any empty slot stops submission with a warning toast before the count check
                // runs.
                for (ent in imgEntList) {
                    if (ent == null || ent == "") {
                        showToast("租赁合同资料不全", "remind_warn")
                        return
                    }
                }
                // With five titles the list always has five entries, so this branch is the one
                // taken after the empty-slot check.
                if (imgEntList.size == 5) {
                    submitContract()
                } else {
                    showToast("房屋图片必须传5张", "")
                }
            }
        }
    }

    /**
     * Shows the loading indicator; every callback path below either hides it or leaves the screen.
     */
    private fun submitContract() {
        showLoading()
        val subscriber = object : Observer<LoanDetailDAO> {

            override fun onNext(data: LoanDetailDAO) {
                // The next screen is opened only when data.status is true; otherwise its message is shown.
                if (data.status) {
                    hideLoading()
                    finish()
                    IntentUtil.startActivity(this@NewContractFangOneUpLoadActivity, CodeActivity::class.java, "loanId", loanId, "userId", userId)
                } else {
                    hideLoading()
                    showToast(data.message, "remind_error")
                }
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
                AppUtils.handleError(e)
                hideLoading()
            }

            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
            }
        }
        // The request runs on the io scheduler, and the callbacks run on the main thread because
        // they touch views. Entries are sent in slot order 0 to 4.
        MainApp.getApiService().patchRentingLeaseInfo(userId, loanId!!, telphone, token
                , imgEntList[0], imgEntList[1], imgEntList[2], imgEntList[3], imgEntList[4])
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(subscriber)
    }

    private fun getData() {
        // Throws ClassCastException if the extra is absent; onCreate's catch absorbs it.
        loanDetail = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
        fillContract(loanDetail!!.contract)
    }

    private fun fillContract(contract: ContractBean) {
        // Uses the same index order in which submitContract sends the entries.
        imgEntList[0] = contract.leaseInfo
        imgEntList[1] = contract.leaseAddress
        imgEntList[2] = contract.leaseArea
        imgEntList[3] = contract.leaseRent
        imgEntList[4] = contract.leaseStamp
    }

    fun onItemClick(view: View) {
        // The adapter position of the tapped view becomes the slot that a later upload fills.
        selectPosition = scroll_grid.getChildAdapterPosition(view)
        showPhotoPopup(selectPosition, imgEntList.size)
    }

    private fun showPhotoPopup(position: Int, size: Int) {
        val menuWindow = PhotoSelectPopup(this, object : View.OnClickListener {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.tv_gallery -> gallery()
                    R.id.tv_camera -> camera()
                    R.id.tv_select -> {
                        // Viewing is offered only when the position lies within the list.
                        if (size > position) {
                            if (imgEntList[position] != null) {
                                openPhoto(imgEntList[position])
                            } else {
                                showToast("暂无上传", "")
                            }
                        }
                    }
                }
            }
        })
        //显示窗口
        menuWindow.showAtLocation(ll_parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    private fun openPhoto(url: String) {
        // PhotoActivity receives the stored path under the "bitmapUrl" extra.
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putExtra("bitmapUrl", url)
        startActivity(intent)
    }

    fun gallery() {
        // The result comes back in onActivityResult under AppConstants.requestGallery.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, AppConstants.requestGallery)
    }

    fun camera() {
        // Builds a millisecond-named JPEG target in a child_temp folder and remembers its path in
        // filePath for the result handler.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        val dirPath = StringBuffer()
        //判断是否有SD卡
        if (isSdCardMounted()) {
            dirPath.append(Environment.getExternalStorageDirectory().toString() + "/child_temp/")
        } else {
            dirPath.append(Environment.getRootDirectory().path + "/child_temp/")
        }
        val dir = File(dirPath.toString())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        //已时间毫秒为名字
        val picFile = File(dir, System.currentTimeMillis().toString() + ".jpeg")
        filePath = picFile.path
        //7.0之后的uri
        val uri: Uri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(picFile)
        } else {
            uri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", picFile)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, AppConstants.requestCamera)
    }

   /**
    * Returns true only when the external storage state equals MEDIA_MOUNTED.
    */
   private fun isSdCardMounted(): Boolean {
        //hasSdcard
        val state = Environment.getExternalStorageState()
        if (state == Environment.MEDIA_MOUNTED) {
            return true
        } else {
            return false
        }
    }


    /**
     * Both branches follow the same path: decode, compress into the ybej_biz folder, then
     * getQiNiuToken, which uploads and fills selectPosition.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AppConstants.requestGallery) {
            if (data != null) {
                val uri = data.data
                //获取路径
                filePath = AppUtils.getRealPathFromUri(this, uri)
                if (uri != null) {
                    showLoading()
                    bitmap = decodeBitmap(uri)   //生成bitmap
                    try {
                        // Naming by current milliseconds gives each pick a new file, for example
                        // 1700000000000.jpeg.
                        val timeStamp = System.currentTimeMillis().toString()
                        if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {
                            File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                        }
                        compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp + ".jpeg"
                        // If compression throws, a format toast is shown and the method returns
                        // before any token request.
                        JpegUtils.compress(bitmap, 20, compressedPath, true) //将图片回压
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
            if (isSdCardMounted()) {
                // filePath was set by camera() or restored from saved state.
                cameraFile = File(filePath!!)
                val uri: Uri?
                //7.0之后相机Uri
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(cameraFile)
                } else {
                    uri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", cameraFile!!)
                }
                if (uri != null) {
                    // Proceeds only when the camera actually wrote a regular file at that path.
                    if (cameraFile!!.isFile) {
                        showLoading()
                        bitmap = decodeBitmap(uri)
                        val timeStamp = System.currentTimeMillis().toString()
                        if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists()) {
                            File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                        }
                        compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp + ".jpeg"
                        JpegUtils.compress(bitmap, 20, compressedPath, true)
                        getQiNiuToken()
                    }
                }

            } else {
                // Without mounted storage the photo cannot be read back, so a save-failure toast
                // is shown.
                showToast("保存失败", "remind_warn")
                hideLoading()
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun uploadToQiniu(name: String, qiniuToken: String?) {
        // Uploads the compressed file under the caller's key; the handler runs once, whether the
        // upload succeeds or fails.
        uploadManager.put(File(compressedPath!!), name, qiniuToken, object : UpCompletionHandler {
            override fun complete(key: String?, info: com.qiniu.android.http.ResponseInfo, response: JSONObject?) {
                if (info.isOK()) {
                    Log.i("qiniu", "Upload Success")
                } else {
                    Log.i("qiniu", "Upload Fail")
                }
                Log.i("qiniu", "/" + key + ",\r\n " + info + ",\r\n " + response)
                // For example, key abc.jpeg becomes "/abc.jpeg", the value later stored and
                // submitted.
                var url = "/" + key
                if (info.isOK())
                    updateImage(selectPosition, imgEntList, url)
                // Runs on success and failure alike, ending the loading state that
                // onActivityResult began.
                hideLoading()
            }
        }, null)
    }

    fun getQiNiuToken() {
        // Creates a new client for each call, with 10-second connect and read timeouts, and
        // enqueues the request asynchronously.
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().get()
                        .url("https://images.app.example/jsp/controller.jsp?action=getToken").build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        AppUtils.handleError(e)
                        hideLoading()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // A missing body throws inside the try, and the catch then hides the
                            // loading indicator.
                            var json = response.body()!!.string() ?: return
                            var qiniuResp: QiniuResp = com.google.gson.Gson().fromJson(json, QiniuResp::class.java)
                                    ?: return hideLoading()
                            // Only state "SUCCESS" goes on to upload, using the returned token and
                            // a new key from AppUtils.getQiNiuKey; any other state just hides
                            // loading.
                            if (qiniuResp.state.equals("SUCCESS")) {
                                var token = qiniuResp.token
                                var qiNiuKey = AppUtils.getQiNiuKey()
                                uploadToQiniu(qiNiuKey, token)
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
     * 更新imageview
     */
    private fun updateImage(position: Int, imageList: MutableList<String>, path: String) {
        // The slot keeps only the path, so the decoded bitmap is no longer needed once the list is
        // updated.
        imageList[position] = path
        adapter!!.notifyDataSetChanged()
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
            System.gc()
        }
    }


    /**
     * 图片解码
     */
    private fun decodeBitmap(uri: Uri): Bitmap? {
        // Any decode failure is logged with the URI and yields null, which is then passed on to
        // compression.
        try {
            return MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (e: Exception) {
            Log.e("[Android]", e.message)
            Log.e("[Android]", "目录为：" + uri)
            e.printStackTrace()
            return null
        }

    }

    /**
     * Returns true after showing the dialog, so the back key does not close the screen by itself;
     * only onConfirm finishes it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the back key asks for confirmation before leaving
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event)
        }

        val confirmDialog = ConfirmDialog(this,
                R.style.edit_AlertDialog_style02, "退出将不保存此页面上传内容是否退出？",
                "否", "是",object : ConfirmDialog.ConfirmDialogListener {
            override fun onConfirm() {
               finish()
            }

            override fun onCancel() {

            }
        })
        confirmDialog.show()
        return true

    }

}
