/*
 * Settings screen that shows the app version and the current cache size, and handles four
 * clickable rows. Feedback opens IssueFeedbackActivity, and the version label runs Bugly's
 * Beta.checkUpgrade. The cache row clears the app and Fresco caches and shows the new size. Exit
 * asks for confirmation, then removes the stored session keys, marks the user offline, calls
 * ActivityStack's finishAll and opens LoginActivity.
 */
package com.veltalia.online.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.widget.CacheManager;
import com.veltalia.online.ui.widget.ConfirmDialog;
import com.veltalia.online.util.ActivityStack;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.PreferenceUtils;

public final class SetActivity
  extends BaseActivity
  implements View.OnClickListener
{
  @Override
  public void onClick(View v)
  {
    // Placing default first is legal in Java, and any id without a case just returns.
    switch (v.getId())
    {
    default: 
      return;
    case R.id.ll_issue_feedback: 
      IntentUtil.startActivity(this, IssueFeedbackActivity.class);
      return;
    case R.id.tv_version: 
      Beta.checkUpgrade();
      return;
    case R.id.tv_exit: 
      new ConfirmDialog(this, R.style.edit_AlertDialog_style02, "确认退出？", "取消", "确认", new ConfirmDialog.ConfirmDialogListener()
      {
        @Override
        public void onConfirm()
        {
          // Drop the stored session data before returning to the login screen
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getStoreMessageCountKey());
          // Each key is removed separately with PreferenceUtils.remove, so a new stored session
          // field needs its own line here to be cleared at logout.
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getUserIdKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getTokenKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getPhoneKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getUsernameKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getIsOnlineKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getFqTypeKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getEnterpriseNameKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getRealNameKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getPasswordKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getIsBankCardKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getIsRealKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getIsUploadKey());
          PreferenceUtils.remove(SetActivity.this, AppConstants.INSTANCE.getSupportZeroKey());
          // The user is marked offline after the keys are removed and before the activity stack is
          // closed and LoginActivity is started.
          SetActivity.this.setUserOnlineState(false);
          ActivityStack.getInstance().finishAll();
          IntentUtil.startActivity(SetActivity.this, LoginActivity.class);
        }

        @Override
        public void onCancel() {}
      }).show();
      return;
    case R.id.ll_cache: 
      // CacheManager clears the app cache first. Fresco's clearCaches then empties the image
      // pipeline's memory and disk caches, and the size read afterwards covers what is left.
      CacheManager.clearCache(this);
      com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();
      try
      {
        String cacheSize = CacheManager.getCacheSize(this);
        TextView cacheView = (TextView)findViewById(R.id.tv_cache);
        cacheView.setText(cacheSize);
      }
      catch (Exception e)
      {
        // If the size cannot be read, the label keeps its previous text, and the success toast
        // below is still shown.
        e.printStackTrace();
      }
      showToast("已清除", "remind_success");
      return;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set);
    setToolbar();
    RelativeLayout barLayout = getBar_rl();
    // The toolbar background is set to the tab_color_sel color, not the toolbar default.
    barLayout.setBackgroundColor(getResources().getColor(R.color.tab_color_sel));
    ImageView barLeft = (ImageView)findViewById(R.id.bar_left);
    // The back arrow is shown explicitly on this screen.
    barLeft.setVisibility(View.VISIBLE);
    TextView textView = getBar_center();
    textView.setVisibility(View.VISIBLE);
    textView.setText("设置");
    // The same TextView variable is reused for the version label and later for the cache label.
    textView = (TextView)findViewById(R.id.tv_version);
    textView.setText(MainApp.Companion.getVersionName());
    try
    {
      String cacheSize = CacheManager.getCacheSize(this);
      textView = (TextView)findViewById(R.id.tv_cache);
      textView.setText(cacheSize);
    }
    catch (Exception e)
    {
      // If reading the cache size throws, the stack trace is printed and the cache label keeps the
      // text from the layout.
      e.printStackTrace();
    }
    ((LinearLayout)findViewById(R.id.ll_issue_feedback)).setOnClickListener(this);
    ((TextView)findViewById(R.id.tv_exit)).setOnClickListener(this);
    ((LinearLayout)findViewById(R.id.ll_cache)).setOnClickListener(this);
    ((TextView)findViewById(R.id.tv_version)).setOnClickListener(this);
  }
}
