package com.veltalia.online.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.veltalia.online.R;
import com.veltalia.online.ViewIds;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.widget.CacheManager;
import com.veltalia.online.ui.widget.ConfirmDialog;
import com.veltalia.online.util.ActivityStack;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.PreferenceUtils;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * This is the settings screen. It opens feedback, checks for an upgrade, clears the cache and logs
 * out.
 */
public final class SetActivity
  extends BaseActivity
  implements View.OnClickListener
{
  private HashMap _$_findViewCache;
  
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
    // Ids other than the four registered in onCreate fall to the default case and do nothing.
    switch (paramView.getId())
    {
    default: 
      return;
    case R.id.ll_issue_feedback: 
      IntentUtil.startActivity(this, IssueFeedbackActivity.class);
      return;
    case R.id.tv_version: 
      // Tapping the version text asks Bugly's Beta module to check for an app upgrade.
      Beta.checkUpgrade();
      return;
    case R.id.tv_exit: 
      // Logging out needs confirmation. Cancelling the dialog leaves every stored value in place.
      new ConfirmDialog(this, R.style.edit_AlertDialog_style02, "确认退出？", "取消", "确认", new ConfirmDialog.OnDialogClickListener()
      {
        @Override
        public void onConfirm()
        {
          // Drop the stored session data before returning to the login screen
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getSessionKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getUserIdKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getTokenKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getPhoneKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getAccountKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getProfileKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getFqTypeKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getEnterpriseNameKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getStoreKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getAuthKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getUserInfoKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getUserStateKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getLoginKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getSupportZeroKey());
          // The online flag is cleared only after the stored keys are removed.
          SetActivity.this.setUserOnlineState(false);
          // Every stacked activity is finished before LoginActivity starts, so Back from the login
          // screen cannot reach logged-in screens.
          ActivityStack.getInstance().finishAll();
          IntentUtil.startActivity(SetActivity.this, LoginActivity.class);
        }

        @Override
        public void onCancel() {}
      }).show();
      return;
    case R.id.ll_cache: 
      // The cache is cleared first and then its size is measured again for tv_cache. If measuring
      // throws, the old text stays, but the "cleared" toast still shows.
      CacheManager.clearCache(this);
      com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();
      try
      {
        String str = CacheManager.getCacheSize(this);
        TextView localTextView = (TextView)_$_findCachedViewById(ViewIds.Id.tv_cache);
        if (localTextView == null) {
          Intrinsics.throwNpe();
        }
        localTextView.setText((CharSequence)str);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      showToast("已清除", "remind_success");
      return;
    }
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_set);
    setToolbar();
    RelativeLayout localRelativeLayout = getBar_rl();
    if (localRelativeLayout == null) {
      Intrinsics.throwNpe();
    }
    localRelativeLayout.setBackgroundColor(getResources().getColor(R.color.tab_color_sel));
    ImageView localImageView = (ImageView)_$_findCachedViewById(ViewIds.Id.bar_left);
    Intrinsics.checkExpressionValueIsNotNull(localImageView, "bar_left");
    // 0 is View.VISIBLE. The back arrow is shown explicitly on this screen.
    localImageView.setVisibility(0);
    TextView localTextView = getBar_center();
    if (localTextView == null) {
      Intrinsics.throwNpe();
    }
    localTextView.setVisibility(0);
    localTextView = getBar_center();
    if (localTextView == null) {
      Intrinsics.throwNpe();
    }
    localTextView.setText((CharSequence)"设置");
    localTextView = (TextView)_$_findCachedViewById(ViewIds.Id.tv_version);
    if (localTextView == null) {
      Intrinsics.throwNpe();
    }
    localTextView.setText((CharSequence)MainApp.Companion.getVersionName());
    // If measuring the cache fails, tv_cache keeps its layout text. Listener setup below still
    // runs because the exception is caught here.
    try
    {
      String str = CacheManager.getCacheSize(this);
      localTextView = (TextView)_$_findCachedViewById(ViewIds.Id.tv_cache);
      if (localTextView == null) {
        Intrinsics.throwNpe();
      }
      localTextView.setText((CharSequence)str);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    ((LinearLayout)_$_findCachedViewById(ViewIds.Id.ll_issue_feedback)).setOnClickListener(this);
    ((TextView)_$_findCachedViewById(ViewIds.Id.tv_exit)).setOnClickListener(this);
    ((LinearLayout)_$_findCachedViewById(ViewIds.Id.ll_cache)).setOnClickListener(this);
    ((TextView)_$_findCachedViewById(ViewIds.Id.tv_version)).setOnClickListener(this);
  }
}
