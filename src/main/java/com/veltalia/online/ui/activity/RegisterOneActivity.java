package com.veltalia.online.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.common.Zone;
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

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class RegisterOneActivity
  extends BaseActivity
  implements View.OnClickListener, View.OnFocusChangeListener
{
  private HashMap _$_findViewCache;
  private final String accountKey;
  private UploadManager uploader;
  
  public RegisterOneActivity()
  {
    // accountKey is fixed to getStatusCodeB() when the activity is built. The sub-account phone
    // checks in onClick run only when it equals getStatusCodeC().
    this.accountKey = AppConstants.INSTANCE.getStatusCodeB();
  }
  
  private final void register(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    showLoading();
    // The call is subscribed on the scheduler from Schedulers.io(), and results are observed on the
    // Android main thread so the callbacks can touch views and show toasts.
    MainApp.Companion.getApiService().register(paramString1, paramString2, paramString3, paramString4).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<LoginDAO>()
    {
      @Override
      public final void accept(LoginDAO paramAnonymousLoginDAO)
      {
        // Loading is hidden before the status branch, so the spinner clears for both a successful
        // and a rejected registration.
        RegisterOneActivity.this.hideLoading();
        if (paramAnonymousLoginDAO.getStatus())
        {
          RegisterOneActivity.this.showToast("注册成功", "remind_success");
          // Arguments follow saveLoginInfo's order: token, phone, user id, type, title, store id,
          // user level, store logo path, support-day flag.
          RegisterOneActivity.this.saveLoginInfo(paramAnonymousLoginDAO.getToken(), paramAnonymousLoginDAO.getSalesman().getCellphone(), paramAnonymousLoginDAO.getSalesman().getId(), paramAnonymousLoginDAO.getSalesman().getType(), paramAnonymousLoginDAO.getSalesman().getTitle(), paramAnonymousLoginDAO.getSalesman().getStore().getId(), paramAnonymousLoginDAO.getSalesman().getUserLeval(), paramAnonymousLoginDAO.getSalesman().getStore().getLogoPath(), paramAnonymousLoginDAO.getSalesman().getStore().getSupportDay());
          IntentUtil.startActivity(RegisterOneActivity.this, MainActivity.class);
          // Finishing after starting MainActivity keeps Back from returning to the registration
          // form.
          RegisterOneActivity.this.finish();
          return;
        }
        RegisterOneActivity.this.showToast(paramAnonymousLoginDAO.getMessage(), "remind_error");
      }
    }, new Consumer<Throwable>()
    {
      @Override
      public final void accept(Throwable paramAnonymousThrowable)
      {
        AppUtils.handleError(paramAnonymousThrowable);
        RegisterOneActivity.this.hideLoading();
      }
    });
  }
  
  private final void requestCode(String paramString)
  {
    showLoading();
    MainApp.Companion.getApiService().requestVerificationCode(paramString).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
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
				((TextView)_$_findCachedViewById(R.id.tv_getCap)).setEnabled(true);
			}

			@Override
			public void onComplete() {

			}
		});
  }
  
  /**
   * Stores the nine login values under their AppConstants keys, then marks the user online.
   */
  private final void saveLoginInfo(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, boolean paramBoolean)
  {
    setObject(AppConstants.INSTANCE.getTokenKey(), paramString1);
    setObject(AppConstants.INSTANCE.getPhoneKey(), paramString2);
    setObject(AppConstants.INSTANCE.getUserIdKey(), paramString3);
    setObject(AppConstants.INSTANCE.getFqTypeKey(), paramString4);
    setObject(AppConstants.INSTANCE.getEnterpriseNameKey(), paramString5);
    setObject(AppConstants.INSTANCE.getCommercialIdKey(), paramString6);
    setObject(AppConstants.INSTANCE.getUserLevelKey(), paramString7);
    setObject(AppConstants.INSTANCE.getLogoPathKey(), paramString8);
    setObject(AppConstants.INSTANCE.getSupportZeroKey(), paramBoolean);
    setUserOnlineState(true);
  }
  
  @Override
  public void _$_clearFindViewByIdCache()
  {
    if (this._$_findViewCache != null) {
      this._$_findViewCache.clear();
    }
  }
  
  @Override
  public View _$_findCachedViewById(int paramInt)
  {
    // The map is created on first lookup. A null from findViewById is stored, but it reads back as
    // null, so that id is looked up again on every call.
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }
    View localView2 = (View)this._$_findViewCache.get(Integer.valueOf(paramInt));
    View localView1 = localView2;
    if (localView2 == null)
    {
      localView1 = findViewById(paramInt);
      this._$_findViewCache.put(Integer.valueOf(paramInt), localView1);
    }
    return localView1;
  }
  
  @Override
  public void onClick(View paramView)
  {
    Intrinsics.checkParameterIsNotNull(paramView, "v");
    String str1 = AppUtils.getText((EditText)_$_findCachedViewById(R.id.et_mobile));
    String str3 = AppUtils.getText((EditText)_$_findCachedViewById(R.id.et_chile_mobile));
    int id = paramView.getId();
    // Checks run in this order, and the first failure shows its toast and stops. Password validity
    // is tested after the match check, so a mismatch is reported before a format problem.
    if (id == R.id.btn_next)
    {
      if (AppUtils.isEmpty(str1))
      {
        showToast("请输入手机号", "remind_warn");
        return;
      }
      // A non-empty number must be exactly 11 characters before isPhoneNumber is consulted.
      if (str1.length() != 11)
      {
        showToast("手机号格式错误，请重新修改", "remind_warn");
        return;
      }
      if (!AppUtils.isPhoneNumber(str1))
      {
        MainApp.showToast("手机号格式不正确", "");
        return;
      }
      String str2 = AppUtils.getText((EditText)_$_findCachedViewById(R.id.et_code));
      if (AppUtils.isEmpty(str2))
      {
        showToast("请输入验证码", "remind_warn");
        return;
      }
      // The sub-account phone is required, and must be exactly 11 characters, only in this branch.
      // Otherwise str3 is passed to register unchecked and may be empty.
      if (Intrinsics.areEqual(this.accountKey, AppConstants.INSTANCE.getStatusCodeC()))
      {
        if (AppUtils.isEmpty(str3))
        {
          showToast("请输入子账户手机号", "remind_warn");
          return;
        }
        if (str3.length() != 11)
        {
          showToast("子账户手机号不正确", "remind_warn");
          return;
        }
      }
      String str5 = AppUtils.getText((EditText)_$_findCachedViewById(R.id.et_pwd));
      if (AppUtils.isEmpty(str5))
      {
        showToast("请输入密码", "remind_warn");
        return;
      }
      String str4 = AppUtils.getText((EditText)_$_findCachedViewById(R.id.et_pwd_affirm));
      if (AppUtils.isEmpty(str4))
      {
        showToast("请输入确认密码", "remind_warn");
        return;
      }
      if (!Intrinsics.areEqual(str5, str4))
      {
        showToast("两次输入的密码不一致", "remind_warn");
        return;
      }
      if (!AppUtils.isValidPassword(str5))
      {
        showToast("密码必须由字母数字组成的8-16位组合", "remind_warn");
        return;
      }
      Intrinsics.checkExpressionValueIsNotNull(str1, "str_mobile");
      Intrinsics.checkExpressionValueIsNotNull(str2, "str_code");
      Intrinsics.checkExpressionValueIsNotNull(str3, "str_chile_mobile");
      Intrinsics.checkExpressionValueIsNotNull(str5, "str_pwd");
      register(str1, str2, str3, str5);
      return;
    }
    // Clicks on any view other than btn_next and tv_getCap are ignored.
    if (id != R.id.tv_getCap) {
      return;
    }
    // The code request checks only emptiness and isPhoneNumber. It has no separate 11-character
    // check.
    if (AppUtils.isEmpty(str1))
    {
      showToast("请填写手机号", "remind_warn");
      return;
    }
    if (!AppUtils.isPhoneNumber(str1))
    {
      showToast("手机号格式不正确", "remind_warn");
      return;
    }
    ((TextView)_$_findCachedViewById(R.id.tv_getCap)).setEnabled(false);
    Intrinsics.checkExpressionValueIsNotNull(str1, "str_mobile");
    requestCode(str1);
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_register_one);
    // Translucent status bars need API 19 or later, so older devices keep the default status bar.
    if (Build.VERSION.SDK_INT >= 19)
    {
      setTranslucentStatus(true);
      SystemBarTint localSystemBarTint = new SystemBarTint(this);
      localSystemBarTint.setStatusBarVisible(true);
      localSystemBarTint.setStatusBarBackground(R.color.white);
    }
    setToolbar("");
    ImageView localImageView = getBarLeft();
    // throwNpe raises a NullPointerException if the toolbar has no left image.
    if (localImageView == null) {
      Intrinsics.throwNpe();
    }
    localImageView.setImageResource(R.mipmap.back_blue);
    Configuration localConfiguration = new Configuration.Builder().zone((Zone)com.qiniu.android.common.AutoZone.autoZone).build();
    this.uploader = new UploadManager(localConfiguration);
    ((Button)_$_findCachedViewById(R.id.btn_next)).setOnClickListener(this);
    ((TextView)_$_findCachedViewById(R.id.tv_getCap)).setOnClickListener(this);
    ((EditText)_$_findCachedViewById(R.id.et_mobile)).setOnFocusChangeListener(this);
    ((EditText)_$_findCachedViewById(R.id.et_chile_mobile)).setOnFocusChangeListener(this);
    ((EditText)_$_findCachedViewById(R.id.et_code)).setOnFocusChangeListener(this);
    ((EditText)_$_findCachedViewById(R.id.et_pwd)).setOnFocusChangeListener(this);
    ((EditText)_$_findCachedViewById(R.id.et_pwd_affirm)).setOnFocusChangeListener(this);
  }
  
  /**
   * A focused field's icon turns blue and turns gray again when focus leaves. Ids not listed are
   * ignored.
   */
  @Override
  public void onFocusChange(View paramView, boolean paramBoolean)
  {
    Intrinsics.checkParameterIsNotNull(paramView, "view");
    if (paramBoolean) {
      switch (paramView.getId())
      {
      case R.id.et_chile_mobile: 
        ((ImageView)_$_findCachedViewById(R.id.iv_chile_mobile)).setImageResource(R.mipmap.phone_blue);
        return;
      case R.id.et_mobile: 
        ((ImageView)_$_findCachedViewById(R.id.iv_mobile)).setImageResource(R.mipmap.phone_blue);
        return;
      case R.id.et_code: 
        ((ImageView)_$_findCachedViewById(R.id.iv_code)).setImageResource(R.mipmap.code_blue);
        return;
      case R.id.et_pwd: 
        ((ImageView)_$_findCachedViewById(R.id.iv_pwd)).setImageResource(R.mipmap.pwd_blue);
        return;
      case R.id.et_pwd_affirm: 
        ((ImageView)_$_findCachedViewById(R.id.iv_pwd_affirm)).setImageResource(R.mipmap.pwd_blue);
        return;
      default: 
        return;
      }
    }
    switch (paramView.getId())
    {
    case R.id.et_chile_mobile: 
      ((ImageView)_$_findCachedViewById(R.id.iv_chile_mobile)).setImageResource(R.mipmap.phone_gray);
      return;
    case R.id.et_mobile: 
      ((ImageView)_$_findCachedViewById(R.id.iv_mobile)).setImageResource(R.mipmap.phone_gray);
      return;
    case R.id.et_code: 
      ((ImageView)_$_findCachedViewById(R.id.iv_code)).setImageResource(R.mipmap.code_gray);
      return;
    case R.id.et_pwd: 
      ((ImageView)_$_findCachedViewById(R.id.iv_pwd)).setImageResource(R.mipmap.pwd_gray);
      return;
    case R.id.et_pwd_affirm: 
      ((ImageView)_$_findCachedViewById(R.id.iv_pwd_affirm)).setImageResource(R.mipmap.pwd_gray);
      return;
    default: 
      return;
    }
  }

  /**
   * The server message is always shown as a success toast, without checking any status. tv_getCap
   * is hidden (8 is GONE) and the countdown view is shown (0 is VISIBLE) with the value 180.
   */
  private void handleCodeResponse(ApiResponse v) {
	  Intrinsics.checkParameterIsNotNull(v, "v");
	  hideLoading();
	  showToast(v.getMessage(), "remind_success");
	  ((TextView)_$_findCachedViewById(R.id.tv_getCap)).setVisibility(8);
	  ((SendCodeCountDown_View)_$_findCachedViewById(R.id.sendCode)).setVisibility(0);
	  ((SendCodeCountDown_View)_$_findCachedViewById(R.id.sendCode)).startCountDown(180, new SendCodeCountDown_View.OnCountDownFinishListener()
	  {
		  // When the countdown finishes, the code button is shown with re-fetch text and enabled
		  // again, and the countdown view is hidden.
		  @Override
		  public final void onFinish(boolean paramAnonymousBoolean)
		  {
			  ((TextView)RegisterOneActivity.this._$_findCachedViewById(R.id.tv_getCap)).setVisibility(0);
			  ((TextView)RegisterOneActivity.this._$_findCachedViewById(R.id.tv_getCap)).setText((CharSequence)"重新获取验证码");
			  ((TextView)RegisterOneActivity.this._$_findCachedViewById(R.id.tv_getCap)).setEnabled(true);
			  ((SendCodeCountDown_View)RegisterOneActivity.this._$_findCachedViewById(R.id.sendCode)).setVisibility(8);
		  }
	  });
  }
}
