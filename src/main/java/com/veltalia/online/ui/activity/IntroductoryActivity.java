/*
 * Runs a full-screen first-run guide made of two image pages and a last page inflated from a
 * layout. The last page's button stores false under the first-run key and opens MainActivity with
 * a slide transition. It then finishes, so this activity is removed and Back does not return to
 * it.
 */
package com.veltalia.online.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.veltalia.online.R;
import com.veltalia.online.adapter.PagerIndicator;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.util.PreferenceUtils;

public final class IntroductoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen is set before the content view
        // exists, so the guide opens without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introductory);
        initViewPager();
    }

    private final void initViewPager() {
        Context context = this;
        PagerIndicator pagerIndicator = new PagerIndicator(context);
        // The two image pages come first, and lastPage is added after them as the final page.
        int[] images = {R.mipmap.g1, R.mipmap.g2};
        View lastPage = LayoutInflater.from(context).inflate(R.layout.pager_four, null);
        pagerIndicator.setPages(images, lastPage);
        lastPage.findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The flag is written before navigation starts.
                PreferenceUtils.put(IntroductoryActivity.this, AppConstants.INSTANCE.getIsFirstKey(), false);
                IntentUtil.startActivity(IntroductoryActivity.this, MainActivity.class);
                // Called right after starting the activity, so the slide animation applies to this
                // switch.
                IntroductoryActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                IntroductoryActivity.this.finish();
            }
        });
    }

}
