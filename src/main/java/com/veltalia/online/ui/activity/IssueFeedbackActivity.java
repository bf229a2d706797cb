/*
 * Collects a problem description, an 11-character mobile number and an optional image, then posts
 * them as a multipart form to the feedback API. An image comes from the gallery or the camera. It
 * is decoded to a bitmap, saved again as a low-quality JPEG, and uploaded to Qiniu with a token
 * fetched over HTTP. Only after a successful upload does imgUrl hold the stored key and the
 * preview show the bitmap. Submit reads imgUrl as it is at that moment, so an upload still in
 * progress is not included.
 */
package com.veltalia.online.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import io.reactivex.Observer;

import com.google.gson.Gson;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.veltalia.online.R;
import com.veltalia.online.api.ApiService;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.ApiResponse;
import com.veltalia.online.ui.model.QiniuResp;
import com.veltalia.online.ui.widget.popup.PhotoSelectPopup;
import com.veltalia.online.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class IssueFeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Last decoded image. It is shown in iv_img only once its upload succeeds.
     */
    private Bitmap bitmap;
    /**
     * Sent as the form's path part. It stays empty until an upload succeeds, then becomes "/" plus
     * the key, so key abc gives /abc.
     */
    private String imgUrl = "";

    private File imageFile;

    /**
     * Set by camera() before the capture starts, and read back in onActivityResult to find the
     * photo the camera wrote.
     */
    private String cameraImagePath;

    private UploadManager uploadManager;

    /**
     * Path of the JPEG most recently written by saveMyBitmap. uploadImage uploads this file, so it
     * must be set before the token request completes.
     */
    private String savedImagePath;

    private final StringBuilder imagePaths = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue_feedbac);

        this.setToolbar();
        ((ImageView) findViewById(R.id.bar_left)).setImageResource(R.mipmap.menu_left);
        getBarLeft().setVisibility(View.VISIBLE);
        getBar_rl().setBackgroundColor(getResources().getColor(R.color.tab_color_sel));

        // Lets the Qiniu SDK pick the upload region automatically. The single manager is kept in a
        // field and used by every uploadImage call.
        com.qiniu.android.storage.Configuration config = new com.qiniu.android.storage.Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build();
        // 重用uploadManager。一般地，只需要创建一个uploadManager对象
        uploadManager = new UploadManager(config);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.iv_img).setOnClickListener(this);
        findViewById(R.id.bar_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bar_left) {
            finish();
        } else if (id == R.id.iv_img) {
            showPickDialog();
        } else if (id == R.id.btn_submit) {
            String question = AppUtils.getText((EditText) findViewById(R.id.et_question));
            String mobile = AppUtils.getText((EditText) findViewById(R.id.et_mobile));

            // Checks run in order and stop at the first failure: empty question, then empty
            // mobile, then length. A 10-digit number fails the last check and gets the format
            // warning. Only the length is tested, not which characters are used.
            if (AppUtils.isEmpty(question)) {
                showToast("请填写问题描述", "remind_warn");
            } else if (AppUtils.isEmpty(mobile)) {
                showToast("请填写手机号码", "remind_warn");
            } else if (mobile.length() != 11) {
                showToast("手机号码格式不正确", "remind_warn");
            } else {
                // path carries imgUrl, so with no uploaded image this part is sent as an empty
                // string.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .addFormDataPart("question", question)
                        .addFormDataPart("path", imgUrl)
                        .addFormDataPart("mobile", mobile)
                        .build();

                // The loading indicator is hidden again in both handleResponse and onError, the
                // two outcomes the observer acts on.
                showLoading();

                ApiService apiService = MainApp.Companion.getApiService();
                // The request runs on the IO scheduler and its result is delivered on the main
                // thread, so the toasts and finish() below run on the UI thread.
                apiService.postQuestion(
                        getTelphone(), getToken(), getUserId(),
                        requestBody
                )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                            @Override
                            public void onNext(Object o) {
                                // Each emitted item is cast to ApiResponse; an item of any other
                                // type would throw ClassCastException here.
                                handleResponse((ApiResponse) o);
                            }

                            public void handleResponse(ApiResponse data) {
                                hideLoading();

                                // A true status closes the screen and then shows the success
                                // toast; otherwise the user stays on the form and can submit
                                // again.
                                if (data.getStatus()) {
                                    finish();
                                    showToast("提交成功", "remind_success");
                                } else {
                                    showToast("提交失败", "remind_error");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Error reporting is left to AppUtils.handleError before the
                                // indicator is hidden.
                                AppUtils.handleError(e);
                                hideLoading();
                            }

                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        }
    }

    private void showPickDialog() {
        // The popup is shown anchored to the bottom centre of ll_parent. Its listener routes by
        // the tapped view's id, and tv_select only shows a not-supported toast.
        new PhotoSelectPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.tv_gallery) {
                    gallery();
                } else if (id == R.id.tv_camera) {
                    camera();
                } else if (id == R.id.tv_select) {
                    showToast("暂不支持", "");
                }
            }
        }).showAtLocation((View) findViewById(R.id.ll_parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 从相册获取
     */
    public final void gallery() {
        // ACTION_PICK with an image MIME type lets the user choose an existing image; it returns
        // under the gallery request code with the chosen Uri in the intent data.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        startActivityForResult(intent, AppConstants.INSTANCE.getRequestGallery());
    }

    /**
     * 从相机获取
     */
    public final void camera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        intent.setAction("android.media.action.IMAGE_CAPTURE");

        StringBuffer sb = new StringBuffer();

        // Uses external storage when it is mounted, otherwise the system root directory, each with
        // a MyPicture subfolder.
        if (isSdCardMounted()) {
            sb.append(Environment.getExternalStorageDirectory().toString() + "/MyPicture/");
        } else {
            sb.append(Environment.getRootDirectory().getPath() + "/MyPicture/");
        }
        // 创建目录
        File path = new File(sb.toString());
        if (!path.exists()) {
            path.mkdirs();
        }

        // 创建文件
        File file = new File(path, System.currentTimeMillis() + ".jpeg");

        // The file name is the current time in milliseconds plus .jpeg. Only its path is kept; the
        // file itself is created by the camera app when it writes the photo.
        this.cameraImagePath = file.getPath();

        Uri imageUri;
        // Below Android N a plain file Uri is passed. From N on, a FileProvider content Uri is
        // used, with the same authority string as in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file);
        } else { // 相机拍摄 返回 Uri
            imageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", file);
        }

        // EXTRA_OUTPUT makes the camera write the full image to that Uri instead of returning it
        // in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, AppConstants.INSTANCE.getRequestCamera());
    }

    private boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches end the same way: decode the image, save it again with saveMyBitmap, then
        // fetch a token, which starts the upload.
        if (requestCode == AppConstants.INSTANCE.getRequestGallery()) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    this.bitmap = getBitmapFromUri(uri);
                    if (this.bitmap != null) {
                        this.saveMyBitmap(this.bitmap);

                        this.getQiNiuToken();
                    }
                }
            }
        } else if (requestCode == AppConstants.INSTANCE.getRequestCamera()) { // 预览照相的照片
            // The camera branch goes on only while external storage is mounted; otherwise a
            // save-failed toast is shown.
            if (isSdCardMounted()) {
                this.imageFile = new File(this.cameraImagePath);
                Uri imageUri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    imageUri = Uri.fromFile(imageFile);
                } else { // 相机拍摄 返回 Uri
                    imageUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", this.imageFile);
                }

                // isFile() is false when nothing was written to the path, and then no decode is
                // attempted.
                if (imageUri != null && this.imageFile.isFile()) {
                    this.bitmap = getBitmapFromUri(imageUri);
                    if (this.bitmap != null) {
                        this.saveMyBitmap(this.bitmap);

                        this.getQiNiuToken();
                    }
                }

            } else {
                this.showToast("保存失败", "remind_error");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null on any exception after logging the message and the Uri, so both callers check
     * for null before use.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" + uri);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 保存位图到本地
     */
    public final void saveMyBitmap(Bitmap bitmap) {
        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond share one path.
        savedImagePath = "" + System.currentTimeMillis();

        savedImagePath = Environment.getExternalStorageDirectory().toString() + "/child_temp/" + savedImagePath + ".jpeg";

        imagePaths.append(savedImagePath + ";");

        File f = new File(savedImagePath);
        // Creates the child_temp directory on first use; mkdirs is skipped when the file already
        // exists.
        if (!f.exists()) {
            f.getParentFile().mkdirs();
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            // Quality 20 on the 0 to 100 scale gives a small file. The stream is closed in finally
            // whether or not compression throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void uploadImage(String key, String token) {
        // Uploads the file at savedImagePath under the given key and token; the final null passes
        // no extra upload options.
        uploadManager.put(new File(IssueFeedbackActivity.this.savedImagePath), key,
                token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            //如果成功了
                            Log.i("qiniu", "Upload Success");
                        } else {
                            Log.i("qiniu", "Upload Fail");
                        }
                        Log.i("qiniu", "/" + key + ",\r\n " + info + ",\r\n " + response);

                        // Set after either branch above, so the path and preview are updated
                        // only for a file that was stored.
                        if (!info.isOK()) {
                            return;
                        }
                        IssueFeedbackActivity.this.imgUrl = "/" + key;

                        ((ImageView) IssueFeedbackActivity.this.findViewById(R.id.iv_img))
                                .setImageBitmap(IssueFeedbackActivity.this.bitmap);
                    }
                }, null);
    }

    /**
     * 获取七牛上传凭证，成功后上传图片
     */
    public final void getQiNiuToken() {
        // A new client with 10-second connect and read timeouts is built for each token request.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get().url("https://image.app.example/jsp/controller.jsp?action=getToken")
                .build();

        // enqueue runs the call asynchronously. onResponse runs on an OkHttp worker thread, so
        // uploadImage is started from there and not from the UI thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is parsed with Gson into QiniuResp. Only state SUCCESS leads to an
                // upload, using a key from AppUtils.getQiNiuKey() and the returned token.
                QiniuResp data = new Gson().fromJson(body.string(), QiniuResp.class);

                if (data != null) {
                    if ("SUCCESS".equals(data.getState())) {
                        String token = data.getToken();
                        IssueFeedbackActivity.this.uploadImage(AppUtils.getQiNiuKey(), token);
                    }

                }

            }

            // A network failure ends the flow without an upload, leaving imgUrl and the preview
            // unchanged.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

}
