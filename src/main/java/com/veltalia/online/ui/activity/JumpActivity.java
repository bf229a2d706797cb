/*
 * Routes a launch to the next screen. Without a stored user id it opens LoginActivity and
 * finishes. Otherwise it reads the stored account type and opens NewContractJiaActivity for "01"
 * or NewContractFangActivity for "02", each with a beFrom extra.
 */
package com.veltalia.online.ui.activity;

import android.os.Bundle;

import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.ui.activity.fang.NewContractFangActivity;
import com.veltalia.online.ui.activity.jia.NewContractJiaActivity;
import com.veltalia.online.util.IntentUtil;
import com.veltalia.online.ui.MainApp;

public
class JumpActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        if (this.getUserId() == null || this.getUserId().equals(""))
        {
            IntentUtil.startActivity(JumpActivity.this, LoginActivity.class);
            this.finish();
        }
        else
        {
            // An empty type shows a contact-support toast, and any other unmatched value starts
            // nothing; only the login branch calls finish().
            String type = getObject(AppConstants.INSTANCE.getFqTypeKey(), "");
            if("".equals(type)){
                MainApp.showToast("账号类型未确定，联系客服", "");
            }else if("01".equals(type)){
                IntentUtil.startActivity(JumpActivity.this, NewContractJiaActivity.class, "beFrom", AppConstants.INSTANCE.getFromNewContract());
            }else if("02".equals(type)){
                IntentUtil.startActivity(JumpActivity.this, NewContractFangActivity.class, "beFrom", AppConstants.INSTANCE.getFromNewContract());
            }
        }

    }

}
