/*
 * Registration screen that checks a mobile number, an SMS code, an optional sub-account phone and
 * a password typed twice, then calls the API service's register method. Tapping tv_getCap checks
 * the mobile number, disables the link and calls requestVerificationCode. A response goes to
 * handleCodeResponse, which swaps the link for a countdown view that puts it back when the
 * countdown finishes. A successful registration stores the token and the salesman and store fields
 * through saveLoginInfo, marks the user online, opens MainActivity and finishes this screen. Focus
 * changes switch each field's icon between its blue and gray images.
 */
package com.veltalia.online.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.model.ApiResponse;
import com.veltalia.online.ui.model.LoginDAO;
import com.veltalia.online.ui.widget.SendCodeCountDown_View;
import com.veltalia.online.ui.widget.SystemBarTint;
import com.veltalia.online.util.AppUtils;
import com.veltalia.online.util.IntentUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class RegisterOneActivity
  extends BaseActivity
  implements View.OnClickListener, View.OnFocusChangeListener
{

  private final String accountKey;
  private UploadManager uploader;
  
  public RegisterOneActivity()
  {
    // accountKey is fixed to getMainAccountType() when the activity is built. The sub-account phone
    // checks in onClick run only when it equals getSubAccountType().
    this.accountKey = AppConstants.INSTANCE.getMainAccountType();
  }
  
  /**
   * Shows the loading indicator before the request, and both callbacks hide it again. A true
   * status saves the session and navigates away. A false status shows the server's message and
   * leaves the form as it is.
   */
  private final void register(String mobile, String code, String childMobile, String pwd)
  {
    showLoading();
    // The call is subscribed on the scheduler from Schedulers.io(), and results are observed on the
    // Android main thread so the callbacks can touch views and show toasts.
    MainApp.Companion.getApiService().register(mobile, code, childMobile, pwd).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<LoginDAO>()
    {
      @Override
      public final void accept(LoginDAO result)
      {
        RegisterOneActivity.this.hideLoading();
        if (result.getStatus())
        {
          RegisterOneActivity.this.showToast("注册成功", "remind_success");
          // Argument order must match saveLoginInfo's parameters, since all but the last are
          // Strings and swapped values would still compile. For example, getSalesman().getType()
          // lands in the fqType slot.
          RegisterOneActivity.this.saveLoginInfo(result.getToken(), result.getSalesman().getCellphone(), result.getSalesman().getId(), result.getSalesman().getType(), result.getSalesman().getTitle(), result.getSalesman().getStore().getId(), result.getSalesman().getUserLeval(), result.getSalesman().getStore().getLogoPath(), result.getSalesman().getStore().getSupportDay());
          IntentUtil.startActivity(RegisterOneActivity.this, MainActivity.class);
          // Finishing removes the registration screen, so pressing back in MainActivity does not
          // return to it.
          RegisterOneActivity.this.finish();
          return;
        }
        // A false status keeps the user here with the server's message as an error toast, and no
        // data is stored.
        RegisterOneActivity.this.showToast(result.getMessage(), "remind_error");
      }
    }, new Consumer<Throwable>()
    {
      @Override
      public final void accept(Throwable error)
      {
        // A failed request reports the error through AppUtils.handleError, hides the indicator and
        // does not navigate.
        AppUtils.handleError(error);
        RegisterOneActivity.this.hideLoading();
      }
    });
  }
  
  /**
   * The loading indicator shown here is hidden in handleCodeResponse on success or in onError on
   * failure. onClick disables tv_getCap before this call. After an error it is enabled again so
   * the user can retry. After a success it stays disabled until the countdown's onFinish enables
   * it.
   */
  private final void requestCode(String mobile)
  {
    showLoading();
    // The Observer is raw, so onNext casts each emitted value to ApiResponse and the call must
    // emit that type.
    MainApp.Companion.getApiService().requestVerificationCode(mobile).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(Object o) {
				handleCodeResponse((ApiResponse) o);
			}

			@Override
			public void onError(Throwable e) {
				AppUtils.handleError(e);
				hideLoading();
				((TextView)findViewById(R.id.tv_getCap)).setEnabled(true);
			}

			@Override
			public void onComplete() {

			}
		});
  }
  
  /**
   * Writes nine values under AppConstants keys with setObject, then marks the user online. The
   * boolean supportDay is stored under the supportZero key. The logout in SetActivity removes the
   * token, phone, userId, fqType, enterpriseName and supportZero keys written here.
   */
  private final void saveLoginInfo(String token, String phone, String userId, String type, String title, String storeId, String userLevel, String logoPath, boolean supportDay)
  {
    setObject(AppConstants.INSTANCE.getTokenKey(), token);
    setObject(AppConstants.INSTANCE.getPhoneKey(), phone);
    setObject(AppConstants.INSTANCE.getUserIdKey(), userId);
    setObject(AppConstants.INSTANCE.getFqTypeKey(), type);
    setObject(AppConstants.INSTANCE.getEnterpriseNameKey(), title);
    setObject(AppConstants.INSTANCE.getCommercialIdKey(), storeId);
    setObject(AppConstants.INSTANCE.getUserLevelKey(), userLevel);
    setObject(AppConstants.INSTANCE.getLogoPathKey(), logoPath);
    setObject(AppConstants.INSTANCE.getSupportZeroKey(), supportDay);
    setUserOnlineState(true);
  }
  
  /**
   * Both text fields are read before the clicked id is known, because both branches need the
   * mobile number. In the btn_next branch the checks run in a fixed order, and the first one that
   * fails shows a toast and returns without sending anything.
   */
  @Override
  public void onClick(View v)
  {
    String mobile = AppUtils.getText((EditText)findViewById(R.id.et_mobile));
    String childMobile = AppUtils.getText((EditText)findViewById(R.id.et_chile_mobile));
    int id = v.getId();
    if (id == R.id.btn_next)
    {
      if (AppUtils.isEmpty(mobile))
      {
        showToast("请输入手机号", "remind_warn");
        return;
      }
      // Length is checked before isPhoneNumber, so a 10-character entry stops here with the format
      // message and isPhoneNumber is never reached.
      if (mobile.length() != 11)
      {
        showToast("手机号格式错误，请重新修改", "remind_warn");
        return;
      }
      if (!AppUtils.isPhoneNumber(mobile))
      {
        // Unlike the other checks, this one uses the static MainApp.showToast with an empty type
        // string.
        MainApp.showToast("手机号格式不正确", "");
        return;
      }
      String code = AppUtils.getText((EditText)findViewById(R.id.et_code));
      if (AppUtils.isEmpty(code))
      {
        showToast("请输入验证码", "remind_warn");
        return;
      }
      // The sub-account phone is required, and must be exactly 11 characters, only in this branch.
      // Otherwise childMobile is passed to register unchecked and may be empty.
      if (TextUtils.equals(this.accountKey, AppConstants.INSTANCE.getSubAccountType()))
      {
        if (AppUtils.isEmpty(childMobile))
        {
          showToast("请输入子账户手机号", "remind_warn");
          return;
        }
        if (childMobile.length() != 11)
        {
          showToast("子账户手机号不正确", "remind_warn");
          return;
        }
      }
      String pwd = AppUtils.getText((EditText)findViewById(R.id.et_pwd));
      if (AppUtils.isEmpty(pwd))
      {
        showToast("请输入密码", "remind_warn");
        return;
      }
      String pwdAffirm = AppUtils.getText((EditText)findViewById(R.id.et_pwd_affirm));
      if (AppUtils.isEmpty(pwdAffirm))
      {
        showToast("请输入确认密码", "remind_warn");
        return;
      }
      // Equality is checked before strength, so two different weak passwords get the mismatch
      // message, not the strength message.
      if (!TextUtils.equals(pwd, pwdAffirm))
      {
        showToast("两次输入的密码不一致", "remind_warn");
        return;
      }
      if (!AppUtils.isValidPassword(pwd))
      {
        showToast("密码必须由字母数字组成的8-16位组合", "remind_warn");
        return;
      }
      register(mobile, code, childMobile, pwd);
      return;
    }
    // Clicks from any view other than btn_next and tv_getCap are ignored.
    if (id != R.id.tv_getCap) {
      return;
    }
    // The code-request path checks only that the number is non-empty and passes isPhoneNumber,
    // with no separate 11-character check.
    if (AppUtils.isEmpty(mobile))
    {
      showToast("请填写手机号", "remind_warn");
      return;
    }
    if (!AppUtils.isPhoneNumber(mobile))
    {
      showToast("手机号格式不正确", "remind_warn");
      return;
    }
    ((TextView)findViewById(R.id.tv_getCap)).setEnabled(false);
    // The link was disabled just above, so repeated taps cannot send more requests while one is in
    // flight.
    requestCode(mobile);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_one);
    // Translucent status bars need API 19 (KitKat) or later, so older devices keep the default
    // bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      setTranslucentStatus(true);
      SystemBarTint tintManager = new SystemBarTint(this);
      tintManager.setStatusBarVisible(true);
      tintManager.setStatusBarBackground(R.color.white);
    }
    setToolbar("");
    ImageView barLeft = getBarLeft();
    barLeft.setImageResource(R.mipmap.back_blue);
    // The upload manager's zone is set to AutoZone.autoZone, not to a fixed region.
    Configuration config = new Configuration.Builder().zone(com.qiniu.android.common.AutoZone.autoZone).build();
    this.uploader = new UploadManager(config);
    ((Button)findViewById(R.id.btn_next)).setOnClickListener(this);
    ((TextView)findViewById(R.id.tv_getCap)).setOnClickListener(this);
    ((EditText)findViewById(R.id.et_mobile)).setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.et_chile_mobile)).setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.et_code)).setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.et_pwd)).setOnFocusChangeListener(this);
    ((EditText)findViewById(R.id.et_pwd_affirm)).setOnFocusChangeListener(this);
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    // Each EditText is paired with its own ImageView. Gaining focus sets the blue image and losing
    // it sets the gray one, and the two password fields share the pwd images.
    if (hasFocus) {
      switch (view.getId())
      {
      case R.id.et_chile_mobile: 
        ((ImageView)findViewById(R.id.iv_chile_mobile)).setImageResource(R.mipmap.phone_blue);
        return;
      case R.id.et_mobile: 
        ((ImageView)findViewById(R.id.iv_mobile)).setImageResource(R.mipmap.phone_blue);
        return;
      case R.id.et_code: 
        ((ImageView)findViewById(R.id.iv_code)).setImageResource(R.mipmap.code_blue);
        return;
      case R.id.et_pwd: 
        ((ImageView)findViewById(R.id.iv_pwd)).setImageResource(R.mipmap.pwd_blue);
        return;
      case R.id.et_pwd_affirm: 
        ((ImageView)findViewById(R.id.iv_pwd_affirm)).setImageResource(R.mipmap.pwd_blue);
        return;
      default: 
        return;
      }
    }
    switch (view.getId())
    {
    case R.id.et_chile_mobile: 
      ((ImageView)findViewById(R.id.iv_chile_mobile)).setImageResource(R.mipmap.phone_gray);
      return;
    case R.id.et_mobile: 
      ((ImageView)findViewById(R.id.iv_mobile)).setImageResource(R.mipmap.phone_gray);
      return;
    case R.id.et_code: 
      ((ImageView)findViewById(R.id.iv_code)).setImageResource(R.mipmap.code_gray);
      return;
    case R.id.et_pwd: 
      ((ImageView)findViewById(R.id.iv_pwd)).setImageResource(R.mipmap.pwd_gray);
      return;
    case R.id.et_pwd_affirm: 
      ((ImageView)findViewById(R.id.iv_pwd_affirm)).setImageResource(R.mipmap.pwd_gray);
      return;
    default: 
      return;
    }
  }

  /**
   * The server message is always shown as a success toast, without checking any status. tv_getCap
   * is hidden and the countdown view is shown with the value 180.
   */
  private void handleCodeResponse(ApiResponse response) {
	  hideLoading();
	  showToast(response.getMessage(), "remind_success");
	  ((TextView)findViewById(R.id.tv_getCap)).setVisibility(View.GONE);
	  ((SendCodeCountDown_View)findViewById(R.id.sendCode)).setVisibility(View.VISIBLE);
	  ((SendCodeCountDown_View)findViewById(R.id.sendCode)).startCountDown(180, new SendCodeCountDown_View.OnCountDownFinishListener()
	  {
		  // The finished flag is not read, so the link is always shown again, with retry text,
		  // re-enabled, and the countdown view is hidden.
		  @Override
		  public final void onFinish(boolean finished)
		  {
			  ((TextView)RegisterOneActivity.this.findViewById(R.id.tv_getCap)).setVisibility(View.VISIBLE);
			  ((TextView)RegisterOneActivity.this.findViewById(R.id.tv_getCap)).setText("重新获取验证码");
			  ((TextView)RegisterOneActivity.this.findViewById(R.id.tv_getCap)).setEnabled(true);
			  ((SendCodeCountDown_View)RegisterOneActivity.this.findViewById(R.id.sendCode)).setVisibility(View.GONE);
		  }
	  });
  }
}
