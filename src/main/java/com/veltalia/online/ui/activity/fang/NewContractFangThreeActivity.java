/*
 * Lets the user fill one image slot from the gallery or the camera, uploads a compressed copy to
 * Qiniu storage, and then submits the stored key for a loan. A picked or shot photo comes back in
 * onActivityResult, which decodes it, writes a JPEG to compressedPath and asks for an upload token
 * over HTTP. The token response starts uploadToQiniu, and its completion handler writes "/" plus
 * the key into imgEntList at selectPosition. The submit button sends imgEntList's first entry
 * through the API service and opens CodeActivity on a true status. selectPosition, compressedPath,
 * bitmap and cameraPath are fields shared across these steps, so each upload relies on the values
 * left by the last tap and the last pick.
 */
package com.veltalia.online.ui.activity.fang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import io.reactivex.Observer;

import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.veltalia.online.R;
import com.veltalia.online.adapter.UpImageAdapter;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.activity.BaseActivity;
import com.veltalia.online.ui.activity.CodeActivity;
import com.veltalia.online.ui.activity.PhotoActivity;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.model.QiniuResp;
import com.veltalia.online.ui.widget.popup.PhotoSelectPopup;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.JpegUtils;
import com.veltalia.online.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class NewContractFangThreeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Path the camera is told to write to; camera() sets it before launching capture,
     * onSaveInstanceState keeps it, and the camera branch of onActivityResult rebuilds photoFile
     * from it. The gallery branch also overwrites it with the picked image's resolved path.
     */
    private String cameraPath;
    private File photoFile;
    /**
     * Decoded picture kept from onActivityResult until updateImage recycles it after a successful
     * upload.
     */
    private Bitmap bitmap;
    /**
     * Adapter position of the slot last tapped; it is read only when an upload completes, so a new
     * tap before completion changes which slot receives the key.
     */
    private int selectPosition;
    private String loanId;
    private String idcard;
    private UploadManager uploadManager;
    private UpImageAdapter adapter;
    /**
     * Compressed JPEG written in onActivityResult and read by uploadToQiniu.
     */
    private String compressedPath;
    private List<String> tips;
    /**
     * One entry per grid slot; an empty string means nothing has been uploaded yet, otherwise it
     * holds the initial idcard value or "/" plus an uploaded key.
     */
    private ArrayList<String> imgEntList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_idcard);
        setToolbar();
        setToolbarColor();
        // A camera app may outlast this activity: the photo's path comes back from the saved state.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("cameraPath");
        }
        // Two-column grid; the adapter is attached later in setupViews.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        RecyclerView scrollGrid = (RecyclerView) findViewById(R.id.scroll_grid);
        scrollGrid.setLayoutManager(manager);
        scrollGrid.setItemAnimator(new DefaultItemAnimator());
        // Upload manager whose configuration uses automatic zone selection, created once and
        // reused for every upload from this screen.
        com.qiniu.android.storage.Configuration config = new com.qiniu.android.storage.Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build();
        uploadManager = new UploadManager(config);
        // Any exception here is only printed, so the activity stays open with whatever setupViews
        // managed to attach.
        try {
            loanId = getIntent().getStringExtra("loanId");
            idcard = getIntent().getStringExtra("idcard");
            // A single label, matching the single slot setupViews creates.
            tips = Arrays.asList("手持身份证");
            setupViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would have no path for the camera branch to rebuild
        // photoFile from.
        outState.putString("cameraPath", cameraPath);
    }

    private void setupViews() {
        // A null extra becomes "" so imgEntList always holds index 0, which onClick reads and the
        // submit check treats as not uploaded.
        if (idcard != null) {
            imgEntList.add(idcard);
        } else {
            imgEntList.add("");
        }
        adapter = new UpImageAdapter(this, imgEntList, tips);
        RecyclerView scrollGrid = (RecyclerView) findViewById(R.id.scroll_grid);
        scrollGrid.setAdapter(adapter);
        findViewById(R.id.bar_left).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back bar closes the screen; submit is allowed only once slot 0 holds a value.
        if (id != R.id.bar_left) {
            if (id == R.id.btn_submit) {
                String uploadedKey = imgEntList.get(0);
                // For example "" shows the warning toast, while "/abc" starts uploadIdCard.
                if (uploadedKey != null && !"".equals(uploadedKey)) {
                    uploadIdCard();
                } else {
                    showToast("请上传手持身份证", "remind_warn");
                }
            }
        } else {
            finish();
        }
    }

    private void uploadIdCard() {
        showLoading();
        // Raw Observer: onNext casts each emitted item to LoanDetailDAO, and errors go to
        // AppUtils.handleError before the loading indicator is hidden.
        Observer observer = new Observer() {
            @Override
            public void onNext(Object obj) {
                handleResult((LoanDetailDAO) obj);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                AppUtils.handleError(e);
                hideLoading();
            }

            public void handleResult(LoanDetailDAO data) {
                // Only a true status moves on to CodeActivity; otherwise its message is shown.
                if (data.getStatus()) {
                    hideLoading();
                    navigateToCode();
                } else {
                    hideLoading();
                    showToast(data.getMessage(), "remind_error");
                }
            }
        };
        // Sends user id, loanId, phone, token and the slot 0 value; the request is subscribed on
        // the io scheduler and its results are delivered on the main thread.
        MainApp.Companion.getApiService().uploadRentingAttach(getUserId(), loanId, getTelphone(), getToken(), imgEntList.get(0)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(observer);
    }

    public final void onItemClick(View view) {
        RecyclerView scrollGrid = (RecyclerView) findViewById(R.id.scroll_grid);
        // The tapped view's position in the grid becomes the slot that a later upload will fill.
        selectPosition = scrollGrid.getChildAdapterPosition(view);
        showPhotoPopup(selectPosition, imgEntList.size());
    }

    private void showPhotoPopup(final int position, final int count) {
        // Handles the popup's camera, gallery and preview buttons
        new PhotoSelectPopup(this, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int id = view.getId();
                if (id != R.id.tv_camera) {
                    if (id != R.id.tv_gallery) {
                        if (id == R.id.tv_select) {
                            // Preview needs an existing entry: with one entry, position 0 gives 1
                            // > 0 and opens the stored value; any position at or past count shows
                            // the toast.
                            if (count > position) {
                                openPhoto(imgEntList.get(position));
                            } else {
                                showToast("暂无上传", "");
                            }
                        }
                    } else {
                        gallery();
                    }
                } else {
                    camera();
                }
            }
        }).showAtLocation((View) findViewById(R.id.ll_parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Passes the stored string (an idcard value, "/" plus a key, or "") to PhotoActivity under
     * "bitmapUrl".
     */
    private void openPhoto(String bitmapUrl) {
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("bitmapUrl", bitmapUrl);
        startActivity(intent);
    }

    public final void gallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The result arrives in the gallery branch of onActivityResult under this request code.
        startActivityForResult(intent, AppConstants.INSTANCE.getRequestGallery());
    }

    public final void camera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        StringBuffer sb = new StringBuffer();
        // The base folder is on external storage when it is mounted, otherwise under the system
        // root directory.
        if (isSdCardMounted()) {
            sb.append(Environment.getExternalStorageDirectory().toString() + "/MyPicture/");
        } else {
            File rootDirectory = Environment.getRootDirectory();
            sb.append(rootDirectory.getPath() + "/MyPicture/");
        }
        File dir = new File(sb.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Named by the current time in milliseconds, so each shot gets a new file.
        File file = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpeg");
        cameraPath = file.getPath();
        Uri uri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Uri.fromFile(file) : FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, AppConstants.INSTANCE.getRequestCamera());
    }

    private boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns null data, and then nothing happens.
        if (requestCode == AppConstants.INSTANCE.getRequestGallery()) {
            if (data != null) {
                Uri uri = data.getData();
                cameraPath = AppUtils.getRealPathFromUri(this, data.getData());
                if (uri != null) {
                    showLoading();
                    // getBitmapFromUri returns null when decoding fails, and that null is handed
                    // to JpegUtils.compress.
                    bitmap = getBitmapFromUri(uri);
                    long fileName = System.currentTimeMillis();
                    String path = Environment.getExternalStorageDirectory().toString() + "/ybej_biz";
                    if (!new File(path).exists()) {
                        new File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs();
                    }
                    // The compressed copy gets its own timestamp name, so earlier copies are not
                    // overwritten.
                    compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + String.valueOf(fileName) + ".jpeg";
                    JpegUtils.compress(bitmap, 20, compressedPath, true);
                    // The chain runs in this order: token request, then uploadToQiniu, then
                    // updateImage. The loading indicator shown above is hidden only in the upload
                    // completion callback or when the token request fails.
                    getQiNiuToken();
                }
            }
        } else if (requestCode == AppConstants.INSTANCE.getRequestCamera()) {
            // The camera branch needs mounted storage; it rebuilds the shot's Uri from cameraPath
            // the same way camera() built it.
            if (isSdCardMounted()) {
                photoFile = new File(cameraPath);
                Uri photoUri = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoUri = Uri.fromFile(photoFile);
                } else {
                    photoUri = FileProvider.getUriForFile(this, "com.veltalia.online.fileProvider", photoFile);
                }
                if (photoUri != null) {
                    // If the camera wrote no file, for example after a cancel, nothing further
                    // happens.
                    if (photoFile.isFile()) {
                        showLoading();
                        bitmap = getBitmapFromUri(photoUri);
                        long fileName = System.currentTimeMillis();
                        String path = Environment.getExternalStorageDirectory().toString() + "/ybej_biz";
                        if (!new File(path).exists()) {
                            new File(Environment.getExternalStorageDirectory().toString() + "/ybej_biz").mkdirs();
                        }
                        compressedPath = Environment.getExternalStorageDirectory().toString() + "/ybej_biz/" + String.valueOf(fileName) + ".jpeg";
                        JpegUtils.compress(bitmap, 20, compressedPath, true);
                        getQiNiuToken();
                    }
                }
            } else {
                showToast("保存失败", "remind_warn");
                hideLoading();
            }
        }
        // The base class still receives every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadToQiniu(String qiniuKey, String uploadToken) {
        // Uploads the compressed file under the given key with the fetched token; the final null
        // passes no upload options.
        uploadManager.put(new File(compressedPath), qiniuKey, uploadToken, new UpCompletionHandler() {
            @Override
            public final void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject res) {
                if (info.isOK()) {
                    Log.i("qiniu", "Upload Success");
                } else {
                    Log.i("qiniu", "Upload Fail");
                }
                Log.i("qiniu", "/" + key + ",\r\n " + info + ",\r\n " + res);
                // Only a successful upload stores "/" plus the key in the
                // slot that was tapped, and that stored value is what submit later sends.
                if (info.isOK())
                    updateImage(selectPosition, imgEntList, "/" + key);
                // Runs after success and failure alike, ending the loading shown in
                // onActivityResult.
                hideLoading();
            }
        }, null);
    }

    public final void getQiNiuToken() {
        // Asynchronous GET with 10-second connect and read timeouts; onFailure covers network
        // errors, onResponse covers everything the server answers.
        new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build().newCall(new Request.Builder().get().url("https://image.loanapp.example/jsp/controller.jsp?action=getToken").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppUtils.handleError(e);
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed by Gson into QiniuResp; component1 is read as the token
                    // and component2 as the state, and any parse exception lands in the catch
                    // below.
                    QiniuResp result = new com.google.gson.Gson().fromJson(response.body().string(), QiniuResp.class);
                    if (result != null) {
                        String uploadToken = result.component1();
                        String state = result.component2();
                        // The upload starts only when state equals "SUCCESS". uploadToken is
                        // passed on to the upload.
                        if ("SUCCESS".equals(state)) {
                            uploadToQiniu(AppUtils.getQiNiuKey(), uploadToken);
                        } else {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }
        });
    }

    private void updateImage(int selectPosition, List<String> upKeyEntries, String key) {
        // Replaces the entry in place, so selectPosition must be below the list size; the adapter
        // is then told to redraw.
        upKeyEntries.set(selectPosition, key);
        adapter.notifyDataSetChanged();
        // The decoded picture is no longer needed once the key is stored, so it is recycled and a
        // collection is requested.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
    }

    /**
     * Decodes the full image through the content resolver; on any exception it logs the message
     * and the Uri and returns null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("[Android]", message);
            Log.e("[Android]", "目录为：" + uri);
            e.printStackTrace();
            return null;
        }
    }

    private void navigateToCode() {
        // Closes this screen and starts CodeActivity with loanId and userId as extras.
        finish();
        IntentUtil.startActivity(this, CodeActivity.class, "loanId", loanId, "userId", getUserId());
    }

}
