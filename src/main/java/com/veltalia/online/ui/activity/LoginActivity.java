/*
 * Shows a phone-and-password login screen: onCreate tints the status bar, measures the screen,
 * loads two slide animations and registers this activity as the click listener for the buttons and
 * clear icon and the focus listener for both inputs. Pressing login checks that both fields are
 * non-empty, shows a loading indicator and sends the credentials through the API service. A
 * successful response is saved key by key into stored settings, then MainActivity opens and this
 * screen finishes. A refused login shows the server's message, and a transport error goes to the
 * shared error handler.
 */
package com.veltalia.online.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.LoginDAO;
import com.veltalia.online.ui.widget.SystemBarTint;
import com.veltalia.online.util.AppUtils;
import com.veltalia.online.util.IntentUtil;


public final class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Set in onCreate from screenHeight by integer division, so a 1920-pixel display gives 640 and
     * a 1000-pixel one gives 333.
     */
    private int keyHeight;
    private int screenHeight;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Track whether each input has focus; onFocusChange updates them together with the icons.
     */
    private Boolean mobileFocused = false;
    private Boolean pwdFocused = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Translucent status and tinting run only on KitKat or later; older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTint tintManager = new SystemBarTint(this);
            tintManager.setStatusBarVisible(true);
            tintManager.setStatusBarBackground(R.color.white);
        }
        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        // 屏幕高度的三分之一
        keyHeight = screenHeight / 3;
        //加载动画效果
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
        ((Button) findViewById(R.id.btn_login)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn_register)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_find_pwd)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_clear)).setOnClickListener(this);
        ((EditText) findViewById(R.id.et_mobile)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.et_pwd)).setOnFocusChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        // All four clickable views share this listener, so the branch is chosen by view id, and an
        // unmatched id does nothing.
        int id = v.getId();
        if (id == R.id.tv_find_pwd) {
            // 找回密码
            IntentUtil.startActivity(this, FindPwdActivity.class);
        } else if (id == R.id.btn_login) {
            String str_mobile = AppUtils.getText((EditText) findViewById(R.id.et_mobile));
            // The fields are checked in order, so with both empty only the phone warning shows and
            // no request is sent.
            if (AppUtils.isEmpty(str_mobile)) {
                showToast("请输入手机号", "remind_warn");
                return;
            }
            String str_pwd = AppUtils.getText((EditText) findViewById(R.id.et_pwd));
            if (AppUtils.isEmpty(str_pwd)) {
                showToast("密码", "remind_warn");
                return;
            }
            // The indicator stays up until handleLoginResult or handleLoginError hides it.
            showLoading();
            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // because both handlers touch views and start activities.
            MainApp.Companion.getApiService()
                    .login(str_mobile, str_pwd)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleLoginResult, this::handleLoginError);

        } else if (id == R.id.btn_register) {
            IntentUtil.startActivity(this, RegisterOneActivity.class);
        } else if (id == R.id.iv_clear) {
            // The clear icon empties only the phone field; the password is left as typed.
            EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
            et_mobile.setText("");
        }

    }

    private void handleLoginResult(LoginDAO result) {
        hideLoading();
        // A false status means the server answered but refused the login, so only its message is
        // shown and nothing is stored.
        if (result.getStatus()) {
            // Each value goes into settings under its own key; the same user level is stored under
            // both the user-level and salesman-level keys.
            setObject(AppConstants.INSTANCE.getSealKey(), result.isSeal());
            setObject(AppConstants.INSTANCE.getIsUploadKey(), result.isUploadLeaseContract());
            setObject(AppConstants.INSTANCE.getTokenKey(), result.getToken());
            setObject(AppConstants.INSTANCE.getPhoneKey(), result.getSalesman().getCellphone());
            setObject(AppConstants.INSTANCE.getUserIdKey(), result.getSalesman().getId());
            setObject(AppConstants.INSTANCE.getFqTypeKey(), result.getSalesman().getType());
            setObject(AppConstants.INSTANCE.getEnterpriseNameKey(), result.getSalesman().getTitle());
            setObject(AppConstants.INSTANCE.getRealNameKey(), result.getSalesman().getName());
            setObject(AppConstants.INSTANCE.getCommercialIdKey(), result.getSalesman().getStore().getId());
            setObject(AppConstants.INSTANCE.getUserLevelKey(), result.getSalesman().getUserLeval());
            setObject(AppConstants.INSTANCE.getLogoPathKey(), result.getSalesman().getStore().getLogoPath());
            setObject(AppConstants.INSTANCE.getSupportZeroKey(), result.getSalesman().getStore().getSupportDay());
            setObject(AppConstants.INSTANCE.getSalesmanLevelKey(), result.getSalesman().getUserLeval());
            // The online flag is set after all values are stored, then MainActivity starts and
            // finish closes this screen so Back does not return to it.
            setUserOnlineState(true);
            IntentUtil.startActivity(this, MainActivity.class);
            LoginActivity.this.finish();
        } else {
            showToast(result.getMessage(), "remind_error");
        }
    }

    /**
     * Network or parsing failures arrive here instead of handleLoginResult, so the indicator must
     * be hidden here too before AppUtils.handleError takes the error.
     */
    private void handleLoginError(Throwable error) {
        hideLoading();
        AppUtils.handleError(error);
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining or losing focus on either input sets its flag and swaps its icon between the
        // blue and gray variants; other views are ignored.
        switch (view.getId()) {
            case R.id.et_mobile: {
                if (hasFocus) {
                    mobileFocused = true;
                    ImageView iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
                    iv_mobile.setImageResource(R.mipmap.phone_blue);
                } else {
                    mobileFocused = false;
                    ImageView iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
                    iv_mobile.setImageResource(R.mipmap.phone_gray);
                }
                break;
            }
            case R.id.et_pwd: {
                if (hasFocus) {
                    pwdFocused = true;
                    ImageView iv_pwd = (ImageView) findViewById(R.id.iv_pwd);
                    iv_pwd.setImageResource(R.mipmap.pwd_blue);
                } else {
                    pwdFocused = false;
                    ImageView iv_pwd = (ImageView) findViewById(R.id.iv_pwd);
                    iv_pwd.setImageResource(R.mipmap.pwd_gray);
                }
                break;
            }
            default:
                break;
        }
    }



}
