/*
 * Resets a password through phone verification, with one click handler serving both the code link
 * and the next button. The code link requests an SMS code for the phone field and swaps itself for
 * a countdown view. The next button checks the code and both password fields, then calls the reset
 * endpoint. Both calls run on the IO scheduler and deliver to the main thread, where loading,
 * toasts and view visibility change. The reset request sends the phone field's text as read at
 * click time, whether or not a code was requested in this session.
 */
package com.veltalia.online.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.veltalia.online.R;
import com.veltalia.online.api.ApiService;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.ApiResponse;
import com.veltalia.online.ui.model.LoginDAO;
import com.veltalia.online.ui.widget.SendCodeCountDown_View;
import com.veltalia.online.util.AppUtils;

public final class FindPwdActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        setToolbar();
        RelativeLayout bar_rl = getBar_rl();
        bar_rl.setBackgroundColor(getResources().getColor(R.color.tab_color_sel));
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_getCap)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read once before the switch, so both branches use the phone text as it stands at the
        // moment of the click.
        String mobile = AppUtils.getText((EditText) findViewById(R.id.et_mobile));
        switch (v.getId()) {
            case R.id.btn_next:
                String code = AppUtils.getText((EditText) findViewById(R.id.et_code));
                // Checks run in a fixed order: code, password, confirmation, match, then format.
                // The first failure shows a warning toast and returns before any request is made.
                if (AppUtils.isEmpty(code)) {
                    showToast("验证码不为空", "remind_warn");
                    return;
                }
                String pwd = AppUtils.getText((EditText) findViewById(R.id.et_pwd));
                if (AppUtils.isEmpty(pwd)) {
                    showToast("请填写密码", "remind_warn");
                    return;
                }
                String pwdAffirm = AppUtils.getText((EditText) findViewById(R.id.et_pwd_affirm));
                if (AppUtils.isEmpty(pwdAffirm)) {
                    showToast("请填写确认密码", "remind_warn");
                    return;
                } else if (!TextUtils.equals(pwd, pwdAffirm)) {
                    showToast("两次输入的密码不一致", "remind_warn");
                    return;
                } else if (AppUtils.isValidPassword(pwd)) {
                    // The indicator is cleared by hideLoading in both the success and the error
                    // consumer, so it never stays up after the call ends.
                    showLoading();
                    ApiService apiService = MainApp.Companion.getApiService();
                    // The arguments are passed as password, phone, then code. The consumer is raw,
                    // so accept casts the emitted object to LoginDAO.
                    apiService.resetPassword(pwd, mobile, code).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onResult((LoginDAO) o);
                        }

                        public final void onResult(LoginDAO dao) {
                            FindPwdActivity.this.hideLoading();
                            // A false status keeps the screen open and shows the server's message,
                            // so the user can correct the fields and press next again.
                            if (dao.getStatus()) {
                                FindPwdActivity.this.showToast("修改密码成功", "remind_success");
                                FindPwdActivity.this.finish();
                            } else {
                                FindPwdActivity.this.showToast(dao.getMessage(), "remind_error");
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) {
                            onError((Throwable) o);
                        }

                        public final void onError(Throwable e) {
                            // The error is handed to the shared handler first, then the indicator
                            // is hidden.
                            AppUtils.handleError(e);
                            FindPwdActivity.this.hideLoading();
                        }
                    });
                    return;
                } else {
                    showToast("密码必须由字母数字组成的8-16位组合", "remind_warn");
                    return;
                }
            case R.id.tv_getCap:
                // Only emptiness is checked here; any non-empty phone text is sent to the code
                // endpoint.
                if (!AppUtils.isEmpty(mobile)) {
                    sendVerifyCode(mobile);
                    return;
                } else {
                    showToast("请填写手机号", "remind_warn");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Requests an SMS code for the given phone. On success the code link is hidden and the
     * countdown shown, and when the countdown finishes the link returns with retry text. Errors go
     * only to AppUtils.handleError, so the link stays visible and can be tapped again at once.
     */
    private final void sendVerifyCode(String mobile) {
        MainApp.Companion.getApiService().requestVerificationCode(mobile).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                onResult((ApiResponse) o);
            }

            public final void onResult(ApiResponse response) {
                // The ApiResponse is not inspected, so any delivered response counts as sent.
                FindPwdActivity.this.showToast("已发送,请等待", "remind_success");
                TextView getCapView = (TextView) FindPwdActivity.this.findViewById(R.id.tv_getCap);
                // While the link is hidden it cannot be tapped, which blocks further requests
                // until the countdown restores it.
                getCapView.setVisibility(View.GONE);
                SendCodeCountDown_View countDownView = (SendCodeCountDown_View) FindPwdActivity.this.findViewById(R.id.sendCode);
                countDownView.setVisibility(View.VISIBLE);
                SendCodeCountDown_View countDownView1 = (SendCodeCountDown_View) FindPwdActivity.this.findViewById(R.id.sendCode);
                // count down 180 before a new code may be requested
                countDownView1.startCountDown(180, new SendCodeCountDown_View.OnCountDownFinishListener() {
                    @Override
                    public final void onFinish(boolean finished) {
                        TextView view = (TextView) FindPwdActivity.this.findViewById(R.id.tv_getCap);
                        view.setVisibility(View.VISIBLE);
                        TextView view1 = (TextView) FindPwdActivity.this.findViewById(R.id.tv_getCap);
                        view1.setText("重新获取验证码");
                        SendCodeCountDown_View view2 = (SendCodeCountDown_View) FindPwdActivity.this.findViewById(R.id.sendCode);
                        view2.setVisibility(View.GONE);
                    }
                });
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                AppUtils.handleError((Throwable) o);
            }
        });
    }

}
