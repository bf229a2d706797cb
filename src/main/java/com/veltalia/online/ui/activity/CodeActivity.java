/*
 * Shows a QR code image with a right-hand toolbar button labelled 完成 that closes the screen.
 * onCreate reads the userId and loanId extras, shows a loading indicator and calls getData.
 * getData renders a QR code for a fixed link with the codelogo bitmap, writes it as a JPEG under
 * the app's storage directory and displays the decoded file. A bundled qr image takes its place
 * when rendering throws.
 */
package com.veltalia.online.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.veltalia.online.R;
import com.veltalia.online.ui.model.qrcodeDAO;
import com.veltalia.online.util.AppUtils;
import com.veltalia.online.util.zxing.encoding.QrCodeUtils;

import java.io.File;

public final class CodeActivity extends BaseActivity
{
    private String storeId;
    private String loanId;
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_code);
        this.setToolbar();
        this.setToolbarColor();
        final ImageView barLeft = (ImageView)this.findViewById(R.id.bar_left);
        // Hidden but not gone, so the icon keeps its space in the layout.
        barLeft.setVisibility(View.INVISIBLE);
        // Each findViewById with bar_tv_right below returns this same view, so all of them
        // configure one right-hand text button.
        final TextView tv_right = (TextView)this.findViewById(R.id.bar_tv_right);
        tv_right.setVisibility(View.VISIBLE);
        final TextView tv_right2 = (TextView)this.findViewById(R.id.bar_tv_right);
        tv_right2.setText("完成");
        final TextView tv_right3 = (TextView)this.findViewById(R.id.bar_tv_right);
        tv_right3.setTextColor(this.getResources().getColor(R.color.white));
        // storeId takes the extra named userId; either field is null if the launching intent did
        // not set that extra.
        this.storeId = this.getIntent().getStringExtra("userId");
        this.loanId = this.getIntent().getStringExtra("loanId");
        // Loading is shown before getData, which hides it again before returning.
        this.showLoading();
        this.getData();
        final TextView tv_right4 = (TextView)this.findViewById(R.id.bar_tv_right);
        tv_right4.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View it) {
                CodeActivity.this.finish();
            }
        });
    }
    
    public final void getData() {
        // In this observer only a true status hides the loading indicator, and a false status
        // changes nothing on screen; onError shows the bundled image and hides loading.
        final Observer qrCodeObserver = new Observer() {
            @Override
            public void onNext(final Object o) {
                this.handleQrCode((qrcodeDAO)o);
            }
            
            public void handleQrCode(final qrcodeDAO data) {
                if (data.getStatus()) {
                    CodeActivity.this.hideLoading();
                    final String qrPath = CodeActivity.this.getStorageDir(CodeActivity.this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
                    try {
                        final Bitmap bm_logo = BitmapFactory.decodeResource(CodeActivity.this.getResources(), R.mipmap.codelogo);
                        if (QrCodeUtils.createQrImage(data.getUrl(), bm_logo, qrPath)) {
                            final ImageView iv_code = (ImageView)CodeActivity.this.findViewById(R.id.iv_code);
                            final Bitmap bmp = BitmapFactory.decodeFile(qrPath);
                            iv_code.setImageBitmap(bmp);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        final ImageView iv_code2 = (ImageView)CodeActivity.this.findViewById(R.id.iv_code);
                        iv_code2.setImageResource(R.mipmap.qr);
                    }
                }
            }
            
            @Override
            public void onComplete() {
            }
            
            @Override
            public void onError(final Throwable e) {
                AppUtils.handleError(e);
                final ImageView iv_code = (ImageView)CodeActivity.this.findViewById(R.id.iv_code);
                iv_code.setImageResource(R.mipmap.qr);
                CodeActivity.this.hideLoading();
            }
            
            @Override
            public void onSubscribe(final Disposable d) {
            }
        };
        // Each call writes a new file named qr_ followed by the current milliseconds and .jpg, so
        // repeated calls do not overwrite earlier images.
        final String qrPath = this.getStorageDir(this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
        try {
            this.hideLoading();
            final Bitmap bm_logo = BitmapFactory.decodeResource(this.getResources(), R.mipmap.codelogo);
            // If createQrImage returns false without throwing, the image view keeps its previous
            // content; the bundled qr image is set only when an exception occurs.
            if (QrCodeUtils.createQrImage("http://a.app.qq.com/o/simple.jsp?pkgname=com.sky.finance", bm_logo, qrPath)) {
                final ImageView iv_code = (ImageView)this.findViewById(R.id.iv_code);
                final Bitmap bmp = BitmapFactory.decodeFile(qrPath);
                iv_code.setImageBitmap(bmp);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            final ImageView iv_code2 = (ImageView)this.findViewById(R.id.iv_code);
            iv_code2.setImageResource(R.mipmap.qr);
        }
        finally {
            // Hides loading whether rendering succeeded, returned false or threw.
            this.hideLoading();
        }
    }
    
    /**
     * Prefers the app's external files directory when external storage is mounted;
     * getExternalFilesDir can still return null, and then the internal files directory is used.
     */
    private final String getStorageDir(final Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        final File filesDir = context.getFilesDir();
        return filesDir.getAbsolutePath();
    }
    
    public CodeActivity() {
    }
    
}
