/*
 * Runs the second step of a new-contract flow, which collects one deposit-voucher image. The slot
 * is pre-filled from the loan details passed in the intent, and the user can replace it with a
 * camera shot or a gallery pick. A picked image is decoded and compressed to a JPEG, then an
 * upload token is fetched over HTTP, and the file is uploaded with Qiniu's UploadManager. The
 * returned key is written into the tapped slot of imageList. Submitting sends that key with loanId
 * to the API, and on success the flow moves to CodeActivity. The chain pick → compress → token →
 * upload passes its state through the fields selectPosition, imagePath, compressedPath and
 * selectedBitmap rather than through arguments.
 */
package com.veltalia.online.ui.activity.jia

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
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import io.reactivex.Observer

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

import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit

/*新建合同流程- 2 */
class NewContractJiaTwoActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read from the "loanId" extra; submit sends it, and openCodeActivity forwards it to
     * CodeActivity.
     */
    private var loanId: String? = null
    /**
     * Grid index tapped last; read only when an upload finishes, so a different tap before
     * completion sends the key to the newer slot.
     */
    private var selectPosition: Int = 0
    /**
     * One title per image slot; initViews creates one imageList entry per title, so there is a
     * single slot here.
     */
    private var titles: List<String>? = null
    /**
     * Rebuilt from imagePath after the camera returns, because the camera intent hands back no
     * file.
     */
    private var cameraFile: File? = null
    /**
     * Full-size decoded picture kept until setImageAt recycles it after a successful upload.
     */
    private var selectedBitmap: Bitmap? = null
    private var imagePath: String? = null
    //七牛处理
    private var uploadManager: UploadManager? = null
    /**
     * Target of JpegUtils.compress and the file uploadImage sends; it must be set before
     * getQiNiuToken starts the upload chain.
     */
    private var compressedPath: String? = null
    /**
     * The same list instance is given to UpImageAdapter, so in-place set calls plus
     * notifyDataSetChanged refresh the grid; "" marks a slot with no image.
     */
    private var imageList: ArrayList<String> = ArrayList()
    //从上个页面获取过来的数据
    private var loanDetail: LoanDetailDAO? = null
    private var adapter: UpImageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contract)
        super.setToolbar()
        super.setToolbarColor()
        // Two columns per row in the image grid.
        val layoutManager = GridLayoutManager(this, 2)
        this.findViewById<RecyclerView>(R.id.scroll_grid).layoutManager = layoutManager
        this.findViewById<RecyclerView>(R.id.scroll_grid).itemAnimator = DefaultItemAnimator()
        //初始化七牛配置
        val config = com.qiniu.android.storage.Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build()
        uploadManager = UploadManager(config)
        // Exceptions from setup, such as a missing loanDetails extra, are caught and ignored here.
        try {
            loanId = intent.getStringExtra("loanId")
            titles = Arrays.asList("装修首付款押金凭证")
            this.findViewById<ImageView>(R.id.iv_progressbar).setImageResource(R.mipmap.decorate3_2x)
            // initViews must run before getData: fillDepositImage sets index 0, which only exists
            // after initViews adds one empty entry per title.
            initViews()
            getData()
        } catch (e: Exception) {
        }


    }

    //点击执行点击事件的逻辑
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bar_left -> {
                finish()
            }
            R.id.btn_submit -> {
                // An empty string means the slot was never filled, so one empty slot blocks
                // submission with a warning.
                for (url in imageList) {
                    if (url == null || url == "") {
                        showToast("押金凭证资料不全", "remind_warn")
                        return
                    }
                }
                // Requires exactly one image; with one title the list size is fixed at 1, so this
                // passes once the first check does.
                if (imageList.size != 1) {
                    showToast("家装图片必须传1张", "")
                    return
                }
                submit()
            }
        }
    }

    private fun submit() {
        showLoading()
        val observer = object : Observer<LoanDetailDAO> {
            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
            }

            override fun onNext(data: LoanDetailDAO) {
                // Navigation happens only when status is true; otherwise the message is shown.
                if (data.status) {
                    hideLoading()
                    openCodeActivity()
                } else {
                    hideLoading()
                    showToast(data.message, "remind_warn")
                }
            }

            override fun onError(e: Throwable) {
                AppUtils.handleError(e)
                hideLoading()

            }

            override fun onComplete() {
            }
        }
        // The request runs on the io scheduler and results arrive on the main thread; only the
        // first list entry is sent as the deposit image.
        MainApp.apiService.patchDecorationDeposit(userId, loanId!!, telphone, token, imageList.get(0)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(observer)

    }

    private fun getData(){
        // The cast fails when the extra is absent, and the exception surfaces in onCreate's catch.
        loanDetail = intent.getSerializableExtra("loanDetails") as LoanDetailDAO
        fillDepositImage(loanDetail!!.contract)
    }

    //押金图片
    private fun fillDepositImage(contract: ContractBean) {
        // Overwrites the empty slot 0 with the deposit image path already stored on the contract.
        imageList.set(0,contract.decorateDeposit)
    }

    //列表项点击事件
    fun onItemClick(view: View) {
        // Converts the tapped child view into its adapter index, which is the index into
        // imageList.
        val selectedPosition =
                this.findViewById<RecyclerView>(R.id.scroll_grid).getChildAdapterPosition(view)
        selectPosition = selectedPosition
        showPickDialog(selectedPosition, imageList.size)
    }

    /**
     * 底部选择框
     * @param position
     */
    private fun showPickDialog(position: Int, size: Int) {
        val menuWindow = PhotoSelectPopup(this, View.OnClickListener { view ->
            when (view.id) {
                R.id.tv_camera -> camera()
                R.id.tv_gallery -> gallery()
                // Viewing is allowed only for an index inside the list: with size 1, position 0
                // opens PhotoActivity, and any larger position shows the toast.
                R.id.tv_select -> if (size > position) {
                    openPhoto(imageList[position])
                } else {
                    showToast("暂无上传", "")
                }
            }
        })
        menuWindow.showAtLocation(this.findViewById<LinearLayout>(R.id.ll_parent), Gravity.BOTTOM or Gravity.CENTER, 0, 0)
    }

    private fun openPhoto(photoPath: String) {
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putExtra("bitmapUrl", photoPath)
        startActivity(intent)
    }

    /**
     * open gallery
     */
    fun gallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The result comes back in onActivityResult under AppConstants.requestGallery.
        startActivityForResult(intent, AppConstants.requestGallery)
    }

    /**
     * open camera
     */
    fun camera() {
        // 跳转到系统照相机
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.action = MediaStore.ACTION_IMAGE_CAPTURE
        // 设置系统相机拍照后的输出路径
        val fileDir = StringBuffer()
        // Uses external storage when it is mounted, otherwise a folder under the system root
        // directory.
        if (isSdCardMounted()) {
            fileDir.append(Environment.getExternalStorageDirectory().toString() + "/child_temp/")
        } else {
            fileDir.append(Environment.getRootDirectory().path + "/child_temp/")
        }

        val file = File(fileDir.toString())
        if (!file.exists()) {
            file.mkdirs()
        }
        // The millisecond timestamp gives each capture its own file name.
        val newImageFile = File(file, (System.currentTimeMillis().toString() + ".jpeg"))
        // Stored in a field because the camera returns no path. onActivityResult rebuilds the file
        // from imagePath for requestCode requestCamera.
        imagePath = newImageFile.path
        var uri: Uri? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(newImageFile)
        } else {
            uri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", newImageFile)
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(cameraIntent, AppConstants.requestCamera)
    }

    //判断当前是否SD卡
    private fun isSdCardMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    //选图或拍照后的结果返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both branches follow the same path: decode the bitmap, compress it at quality 20 of 100
        // into a timestamped JPEG in a fixed external folder, then start the token request.
        if (requestCode == AppConstants.requestGallery) {
            if (data != null) {
                val originalUri = data.data
                imagePath = AppUtils.getRealPathFromUri(this, originalUri)
                if (originalUri != null) {
                    showLoading()
                    selectedBitmap = loadBitmap(originalUri)
                    val time = System.currentTimeMillis()
                    val folder = Environment.getExternalStorageDirectory().toString() + "/acme_biz"
                    val folderFile = File(folder)
                    if (!folderFile.exists()) {
                        folderFile.mkdirs()
                    }
                    //本地文件路径
                    compressedPath =
                            Environment.getExternalStorageDirectory().toString() + "/acme_biz/" + time.toString() + ".jpeg"
                    JpegUtils.compress(selectedBitmap, 20, compressedPath, true)
                    getQiNiuToken()

                }
            }
        } else if (requestCode == AppConstants.requestCamera) {
            // The camera branch relies on external storage, matching the folder camera() chose
            // when the card was mounted.
            if (isSdCardMounted()) {
                cameraFile = File(imagePath!!)

                var originalUri: Uri? = null
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    originalUri = Uri.fromFile(cameraFile)
                } else {
                    originalUri =
                            FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", cameraFile!!)
                }

                // isFile confirms the camera actually wrote the output file before it is decoded.
                if (originalUri != null && cameraFile!!.isFile()) {
                    showLoading()
                    selectedBitmap = loadBitmap(originalUri)
                    val time = System.currentTimeMillis()
                    val folder = Environment.getExternalStorageDirectory().toString() + "/acme_biz"
                    val folderFile = File(folder)
                    if (!folderFile.exists()) {
                        folderFile.mkdirs()
                    }
                    //本地文件路径
                    compressedPath =
                            Environment.getExternalStorageDirectory().toString() + "/acme_biz/" + time.toString() + ".jpeg"
                    JpegUtils.compress(selectedBitmap, 20, compressedPath, true)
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
     * 上传图片
     */
    private fun uploadImage(key: String, token: String) {
        // Uploads the compressed file under the given key; loading is hidden whether it succeeds
        // or fails, but the slot changes only on success.
        uploadManager!!.put(File(compressedPath!!), key, token, UpCompletionHandler { uploadedKey, info, response ->

            if (info.isOK()) {
                Log.i("qiniu", "Upload Success")
            } else {
                Log.i("qiniu", "Upload Fail")
            }
            Log.i("qiniu", "/" + uploadedKey + ",\r\n " + info + ",\r\n " + response)
            //上传完成，更改内容
            if (info.isOK())
                // Stores the key with a leading slash, for example key abc becomes "/abc" in
                // imageList.
                setImageAt(selectPosition, imageList, "/" + uploadedKey)
            hideLoading()
        }, null)
    }

    //获取七牛token
    fun getQiNiuToken() {
        // A fresh client is built per request, with 10-second connect and read timeouts.
        val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
        val request = Request
                .Builder()
                .get()
                .url("https://image.example/jsp/controller.jsp?action=getToken")
                .build()
        client
                .newCall(request)
                .enqueue(object : Callback {
                    // OkHttp calls these callbacks on a background thread, so uploadImage and
                    // hideLoading run off the main thread.
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val gson = com.google.gson.Gson()
                            // Parses the body into QiniuResp; the destructuring takes its first
                            // two components as the upload token and the status message.
                            val tokenResp = gson.fromJson(response.body()!!.string(), QiniuResp::class.java)
                            if (tokenResp != null) {
                                val (uploadToken, msg) = tokenResp
                                // Only the message "SUCCESS" continues to the upload; every other
                                // outcome hides the loading started in onActivityResult.
                                if (msg == "SUCCESS") {
                                    uploadImage(AppUtils.getQiNiuKey(), uploadToken)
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

    //修改imageList的数据内容
    private fun setImageAt(position: Int, urls: MutableList<String>, content: String) {
        // Writes into the shared list and refreshes the whole grid, since the adapter holds the
        // same list.
        urls.set(position, content)
        adapter!!.notifyDataSetChanged()
        //释放掉bitmap内存
        val bitmap = selectedBitmap
        if (bitmap != null) {
            // The bitmap is no longer needed after upload because the compressed file was sent;
            // System.gc only requests a collection.
            if (!bitmap.isRecycled()) {
                //回收
                bitmap.recycle()
                System.gc()
            }
        }
    }

    private fun loadBitmap(uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Returns null when decoding fails, after logging the message and the URI.
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (e: Exception) {
            Log.e("[Android]", e.message)
            Log.e("[Android]", "目录为：" + uri)
            e.printStackTrace()
        }

        return bitmap
    }

    private fun initViews() {
        // Creates one empty placeholder per title so slots can later be filled by index with set.
        for (i in 0 until titles!!.size) {
            imageList.add("")
        }
        adapter = UpImageAdapter(this, imageList, titles!!)
        this.findViewById<RecyclerView>(R.id.scroll_grid).adapter = adapter
        this.findViewById<ImageView>(R.id.bar_left).setOnClickListener(this)
        this.findViewById<Button>(R.id.btn_submit).setOnClickListener(this)
    }
    //打开CodeActivity，传入loanId,userId
    private fun openCodeActivity() {
        // Finishing first removes this step from the back stack, and the call still goes on to
        // launch CodeActivity with loanId and userId.
        finish()
        IntentUtil.startActivity(this, CodeActivity::class.java, "loanId", loanId, "userId", userId)
    }
}
