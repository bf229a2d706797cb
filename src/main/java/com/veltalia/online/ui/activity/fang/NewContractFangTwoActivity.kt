/*
 * Collects photos of the seven pages of a housing agency contract, uploads each to Qiniu cloud
 * storage and submits the stored keys for a loan. Tapping a grid cell records its slot in
 * selectedPosition and opens a popup for camera, gallery or preview. The picked image is loaded,
 * compressed to a timestamped JPEG, and a token is fetched over HTTP; the upload then runs, and
 * its success handler writes "/key" into imageList at that slot. Submit requires slots 0 to 4 to
 * be filled, sends all seven values, and on a true status moves on to CodeActivity.
 */
package com.veltalia.online.ui.activity.fang

import android.graphics.Bitmap
import android.content.Intent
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
import android.view.View

import com.google.gson.Gson
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.veltalia.online.R
import com.veltalia.online.adapter.UpImageAdapter
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.ui.activity.BaseActivity
import com.veltalia.online.ui.activity.CodeActivity
import com.veltalia.online.ui.activity.PhotoActivity
import com.veltalia.online.ui.model.ContractBean
import com.veltalia.online.ui.model.LoanDetailDAO
import com.veltalia.online.ui.model.QiniuResp
import com.veltalia.online.ui.widget.popup.PhotoSelectPopup
import com.veltalia.online.util.AppUtils
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.JpegUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_new_contract.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * 补充房屋委托合同资料
 */

class NewContractFangTwoActivity : BaseActivity(), View.OnClickListener{
    /**
     * The back button closes the screen; submit first checks the mandatory pages, then sends
     * everything.
     */
    override fun onClick(v: View) {
        when (v.id){
            R.id.bar_left -> finish()
            R.id.btn_submit ->
                run{
                    // Only the first five pages are mandatory; if slot 2 is still "" the toast
                    // shows and the return leaves onClick, so submit() never runs.
                    for (i in 0..4){
                        if (imageList[i] == null || imageList[i] == ""){
                            showToast("房屋委托合同资料不全", "remind_warn")
                            return
                        }
                    }
                    submit()
                }

        }
    }

    private var bitmap: Bitmap? = null
    private var photoPath: String? = null
    private var uploadManager: UploadManager? = null
    private var compressedPath: String? = null
    private var cameraFile: File? = null
    private var loanDetail: LoanDetailDAO? = null
    /**
     * Grid slot whose photo is being replaced; the upload callback reads it when the upload
     * finishes, so it must stay unchanged until then.
     */
    private var selectedPosition = 0
    private var adapter: UpImageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract)
        setToolbar()
        setToolbarColor()
        // A camera app may outlast this activity: the photo's path and slot come back from the saved state.
        photoPath = savedInstanceState?.getString("photoPath")
        selectedPosition = savedInstanceState?.getInt("selectedPosition") ?: 0

        var gridLayoutManager = GridLayoutManager(this,2)
        with(scroll_grid){
            layoutManager = gridLayoutManager
            itemAnimator = DefaultItemAnimator()
        }
        // The upload zone is resolved automatically from the token instead of being fixed to one
        // region.
        val config = Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build()
        uploadManager = UploadManager(config)
        try {
            loanId = intent.getStringExtra("loanId")
            titles = listOf("委托合同首页",
                    "委托合同地址页",
                    "委托合同期限页",
                    "委托合同金额页",
                    "委托合同签章页",
                    "委托合同补充页1(非必选)",
                    "委托合同补充页2(非必选)")
            iv_progressbar.setImageResource(R.mipmap.rent3_2x)
            // initViews must run before getData, because fillFromContract assigns by index into
            // imageList, which is empty until initViews adds one entry per title.
            initViews()

            getData()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * One entry per title, seven in all; "" or null marks a page without an upload, otherwise the
     * entry holds a "/key" path.
     */
    private var imageList: ArrayList<String?> = arrayListOf()
    private var titles: List<String>? = null
    private fun initViews() {
        for (i in 0 until titles!!.size){
            imageList.add("")
        }
        adapter = UpImageAdapter(this,imageList,titles!!)
        scroll_grid.adapter = adapter
        bar_left.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    /**
     * On a false status the server message is shown and the screen stays open; on network errors
     * AppUtils.handleError reports the failure, and the loader is hidden in both cases.
     */
    private fun submit() {
        showLoading()
        val observer = object : Observer<LoanDetailDAO> {
            override fun onNext(data: LoanDetailDAO) {
                if (data.status) {
                    hideLoading()
                    openCodeActivity()
                } else {
                    hideLoading()
                    showToast(data.message, "remind_error")
                }
            }

            override fun onError(e: Throwable) {
                AppUtils.handleError(e)
                hideLoading()
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onComplete() {
            }
        }
        with(MainApp.apiService){
            // The !! on slots 0 to 4 relies on the check in onClick; the two optional pages are
            // sent as "" when null.
            patchRentingAgencyInfo(
                    userId, loanId!!,telphone, token, imageList[0]!!, imageList[1]!!, imageList[2]!!,
                    imageList[3]!!, imageList[4]!!, imageList[5] ?: "", imageList[6] ?: "")
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Stores the camera target path and slot so onCreate can restore them if the process is
     * recreated while the camera is open.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", photoPath)
        outState.putInt("selectedPosition", selectedPosition)
    }

    private fun getData() {
        // The loan detail must be passed as a Serializable extra; if it is missing, the cast
        // throws and the catch in onCreate stops the rest of setup.
        loanDetail = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
        fillFromContract(loanDetail!!.contract)
    }


    private fun fillFromContract(contract: ContractBean) {
        imageList[0] = contract.agencyInfo
        imageList[1] = contract.agencyAddress

        imageList[2] = contract.agencyDate

        imageList[3] = contract.agencyRent
        imageList[4] = contract.agencyStamp

        // Slots 5 and 6 are the optional supplementary pages, so they may stay null without
        // blocking submit.
        imageList[5] = contract.agencyReplenish//非必选
        imageList[6] = contract.agencySupply
    }

    fun onItemClick(view: View) {
        // The adapter position of the tapped view is the index into both titles and imageList.
        selectedPosition = scroll_grid.getChildAdapterPosition(view)
        showPickDialog(selectedPosition,imageList.size)
    }

    private fun showPickDialog(position: Int,size:Int) {
        val menu = PhotoSelectPopup(this, View.OnClickListener {
            when (it.id) {
                R.id.tv_camera -> camera()
                R.id.tv_gallery -> gallery()
                // Preview opens only for a slot that already holds a path; an empty slot just
                // shows a toast.
                R.id.tv_select -> if (size > position && !imageList[position].isNullOrEmpty()) openPhoto(imageList[position]!!) else showToast("暂无上传","")
            }
        })
        menu.showAtLocation(ll_parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    private fun openPhoto(path: String) {
        var intent = Intent(this,PhotoActivity::class.java)
        intent.putExtra("bitmapUrl",path)
        startActivity(intent)
    }

    /**
     * 进入相册
     */
    fun gallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, AppConstants.requestGallery)
    }

    /**
     * 进入相机
     */
    fun camera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        val dirPath = StringBuffer()
        // Uses external storage when mounted, otherwise a folder under the system root directory.
        if (isSdCardMounted()) {
            dirPath.append(Environment.getExternalStorageDirectory().toString() + "/MyPicture/")
        } else {//系统根目录
            dirPath.append(Environment.getRootDirectory().getPath() + "/MyPicture/")
        }
        val dir = File(dirPath.toString())
        if (!dir.exists()) {//判断文件目录
            dir.mkdirs()
        }
        // The millisecond timestamp gives each capture a unique file name.
        val file = File(dir, System.currentTimeMillis().toString() + ".jpeg")
        photoPath = file.path
        val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            FileProvider.getUriForFile(this,"com.veltalia.online.fileProvider", file)
        }
        // The camera app writes the full image into this file, and onActivityResult reads it back
        // from photoPath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, AppConstants.requestCamera)
    }

    /**
     * 外部存储是否已挂载
     */
    private fun isSdCardMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The gallery returns the chosen image as a content URI in data; with no data, as when the
        // user backs out, nothing happens.
        if (requestCode == AppConstants.requestGallery) {
            if (data != null) {
                val selectedImage = data.data
                photoPath = AppUtils.getRealPathFromUri(this, selectedImage)
                if (selectedImage != null) {
                    showLoading()
                    // The bitmap is decoded from the URI, not from photoPath, so compression works
                    // even if the path lookup fails.
                    bitmap = loadBitmap(selectedImage)
                    val timeStamp = System.currentTimeMillis()
                    if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists())
                        File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                    compressedPath =
                        Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp.toString() + ".jpeg"
                    // Recompresses at quality 20 into the timestamped file that uploadImage later
                    // reads from compressedPath.
                    JpegUtils.compress(bitmap, 20, compressedPath, true)
                    getQiNiuToken()
                }
            }
        } else if (requestCode == AppConstants.requestCamera) {
            // The photo path was fixed before the camera started, so only the file's existence
            // shows whether a picture was taken.
            if (isSdCardMounted()) {
                cameraFile = File(photoPath!!)
                val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(cameraFile)
                } else {
                    FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", cameraFile!!)
                }
                // A cancelled capture leaves no file, so isFile is false and no upload starts.
                if (uri != null && cameraFile!!.isFile) {
                    showLoading()
                    bitmap = loadBitmap(uri)
                    val timeStamp = System.currentTimeMillis()
                    if (!File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").exists())
                        File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs()
                    compressedPath =
                        Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + timeStamp.toString() + ".jpeg"
                    JpegUtils.compress(bitmap, 20, compressedPath, true)
                    getQiNiuToken()
                }
            } else {
                showToast("保存失败", "remind_warn")
                hideLoading()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * qiniu上传资源
     */
    private fun uploadImage(key: String, token: String) {

        // Uploads the newest compressed file; a second pick before completion would overwrite
        // compressedPath and selectedPosition.
        uploadManager!!.put(File(compressedPath!!), key, token, object : UpCompletionHandler {
            override fun complete(key: String?, info: ResponseInfo, response: JSONObject?) {
                if (info.isOK()) {
                    Log.i("qiniu", "Upload Success")
                } else {
                    Log.i("qiniu", "Upload Fail")
                }
                Log.i("qiniu", "/" + key + ",\r\n " + info + ",\r\n " + response)
                // Only a successful upload changes the list; on failure the slot keeps its
                // previous value and only the loader is hidden.
                if (info.isOK())
                    // A key such as "a1b2" is stored as "/a1b2"; this string is what submit sends
                    // and what preview opens.
                    updateImageItem(selectedPosition,imageList,"/$key")
                hideLoading()
            }
        }, null)
    }

    fun getQiNiuToken() {
        // A new client with 10-second connect and read timeouts is built for each token request.
        val client = OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build()
        val request = Request.Builder().get().url("https://image.photohost.example/jsp/controller.jsp?action=getToken").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppUtils.handleError(e)
                hideLoading()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {

                    val gson = Gson()

                    // The body can be read only once; parse errors land in the catch below, which
                    // hides the loader.
                    var resp = gson.fromJson(response.body()!!.string(), QiniuResp::class.java)

                    if (resp != null) {
                        val token = resp.token

                        // The upload starts only when state is exactly "SUCCESS"; any other state
                        // ends the flow without storing anything.
                        if (resp.state == "SUCCESS") {

                            // AppUtils.getQiNiuKey supplies the object key, which becomes the
                            // stored path after a successful upload.
                            val key = AppUtils.getQiNiuKey()
                            uploadImage(key, token)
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


        })
    }

    /**
     * Refreshes the whole grid because only the list content changed, not its size.
     */
    private fun updateImageItem(position: Int, list: ArrayList<String?>, path: String){
        list[position] = path
        adapter!!.notifyDataSetChanged()
        // After a successful upload the decoded bitmap is no longer needed, so its memory is
        // freed; on failure it stays until the next pick replaces it.
        if (bitmap != null)
            if (!bitmap!!.isRecycled) {
                bitmap!!.recycle()//回收图片所占的内存
                System.gc()// 提醒系统及时回收
            }
    }

    /**
     * Returns null if decoding fails, and the error and URI are logged.
     */
    private fun loadBitmap(selectedImage: Uri): Bitmap? {
        var image: Bitmap? = null
        try {
            image = MediaStore.Images.Media.getBitmap(contentResolver, selectedImage) // 显得到bitmap图片
        } catch (se: Exception) {
            Log.e("[Android]", se.message)
            Log.e("[Android]", "目录为：" + selectedImage)
            se.printStackTrace()
        }
        return image
    }

    private var loanId: String? = null
    private fun openCodeActivity() {
        // finish() only schedules the close, so this activity can still start CodeActivity with
        // the loan and user IDs.
        finish()
        IntentUtil.startActivity(this, CodeActivity::class.java, "loanId", loanId, "userId", userId)
    }
}
