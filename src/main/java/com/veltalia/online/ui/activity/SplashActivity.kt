/*
 * Shows the launch screen: it goes fullscreen, records the display's density and pixel size in
 * AppConstants, and wipes the stored login and session preferences whenever the stored "version"
 * marker differs from the fixed one. It then asks for several permissions. On a full grant it
 * fades the layout in, runs a three-second countdown on the skip button, and opens MainActivity if
 * the stored online flag is true, or LoginActivity otherwise. The skip button sets isIndex to
 * false and cancels the timer, so only one of the two paths navigates.
 */
package com.veltalia.online.ui.activity

import android.Manifest
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import com.tbruyelle.rxpermissions2.RxPermissions
import com.veltalia.online.R
import com.veltalia.online.config.AppConstants
import com.veltalia.online.ui.MainApp
import com.veltalia.online.util.IntentUtil
import com.veltalia.online.util.PreferenceUtils

class SplashActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created only after the fade-in ends, so it stays null until then; every use goes through ?.
     * or follows the assignment.
     */
    private var countDownTimer: CountDownTimer? = null
    //判断是否是首次登陆
    var isFirstLaunch: Boolean? = null
    /**
     * Stays true until skip is pressed; onFinish navigates only while it is true.
     */
    var isIndex: Boolean? = true
    private val TIME = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        //隐藏状态栏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val dm = resources.displayMetrics
        //全局变量
        AppConstants.setDensity(dm.density)
        AppConstants.setScreenWidth(dm.widthPixels)
        AppConstants.setScreenHeight(dm.heightPixels)
        // isFirstLaunch is true when no value has been stored under the first-launch key.
        isFirstLaunch = PreferenceUtils.get(this, AppConstants.getIsFirstKey(), true) as Boolean
        val versionName = PreferenceUtils.get(this, "version", "") as String
        // An absent "version" key yields the default, which differs from the marker, so a fresh
        // install clears every listed key and stores the marker; later launches find the marker
        // and skip this block.
        if (versionName != "162") {
            PreferenceUtils.remove(this, AppConstants.getStoreMessageCountKey())
            PreferenceUtils.remove(this, AppConstants.getUserIdKey())
            PreferenceUtils.remove(this, AppConstants.getTokenKey())
            PreferenceUtils.remove(this, AppConstants.getPhoneKey())
            PreferenceUtils.remove(this, AppConstants.getUsernameKey())
            PreferenceUtils.remove(this, AppConstants.getIsOnlineKey())
            PreferenceUtils.remove(this, AppConstants.getFqTypeKey())
            PreferenceUtils.remove(this, AppConstants.getEnterpriseNameKey())
            PreferenceUtils.remove(this, AppConstants.getRealNameKey())
            PreferenceUtils.remove(this, AppConstants.getPasswordKey())
            PreferenceUtils.remove(this, AppConstants.getIsBankCardKey())
            PreferenceUtils.remove(this, AppConstants.getIsRealKey())
            PreferenceUtils.remove(this, AppConstants.getIsUploadKey())
            // Writing false explicitly means the online lookup in onFinish routes to LoginActivity
            // after a reset.
            PreferenceUtils.put(this, AppConstants.getIsOnlineKey(), false)
            PreferenceUtils.put(this, "version", "162")
        }
        // Nothing else happens until the permission result arrives; the animation and countdown
        // start only from its callback.
        requestPermissions()
        // A tap on the splash layout reaches onClick's empty else branch, so it does nothing.
        findViewById<LinearLayout>(R.id.rl_splash).setOnClickListener(this)
        findViewById<Button>(R.id.btn_skip).setOnClickListener(this)
    }

    /**
     * The cast is unchecked, so the default's type must match the stored value's type, or the
     * caller fails where it uses the result.
     */
    fun <T : Any> getObject(key: String, defaultObject: T): T {
        return PreferenceUtils.get(this, key, defaultObject) as T
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_skip -> {
                // Cleared before the timer is cancelled, so even a pending onFinish finds isIndex
                // false and does not open a second screen.
                isIndex = false
                countDownTimer?.cancel()
                IntentUtil.startActivity(this, MainActivity::class.java)
                finish()
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Stops the ticks from updating the button of a destroyed activity.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    private fun requestPermissions() {
        // The request emits a single combined Boolean for all five permissions.
        RxPermissions(this)
            .request(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {

                }

                /**
                 * 权限请求回调
                 *
                 * @param granted True-所有权限被用户允许, False-任意权限被用户拒绝
                 */
                override fun onNext(granted: Boolean) {
                    if (granted) {
                        val animation = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.alpha)
                        findViewById<LinearLayout>(R.id.rl_splash).startAnimation(animation)
                        // The listener is attached right after startAnimation; it still receives
                        // onAnimationEnd, because the animation runs on later frames.
                        animation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(animation: Animation) {
                                // The countdown starts only when the fade-in ends, so the splash
                                // lasts the animation plus 3000 ms. millisUntilFinished / 1000 truncates, so 2999 ms
                                // shows "2跳过".
                                countDownTimer = object : CountDownTimer(TIME.toLong(), 1000) {
                                    override fun onTick(millisUntilFinished: Long) {
                                        val btnSkip = findViewById<Button>(R.id.btn_skip)
                                        btnSkip.text = (millisUntilFinished / 1000).toString() + "跳过"
                                    }

                                    override fun onFinish() {
                                        val btnSkip = findViewById<Button>(R.id.btn_skip)
                                        // Ticks may stop at "1跳过", so the final label is set here.
                                        btnSkip.text = "0跳过"
                                        if (isIndex!!) {
                                           // After a version reset this flag is false, so the user
                                           // lands on LoginActivity.
                                           val isOnline = getObject<Boolean>(AppConstants.getIsOnlineKey(), false)
                                            if (isOnline) {
                                                IntentUtil.startActivity(this@SplashActivity, MainActivity::class.java)
                                            } else {
                                                IntentUtil.startActivity(this@SplashActivity, LoginActivity::class.java)
                                            }
                                            finish()
                                        }
                                    }
                                }
                                countDownTimer!!.start()
                            }

                            override fun onAnimationRepeat(animation: Animation) {

                            }

                            override fun onAnimationStart(animation: Animation) {

                            }
                        })
                    } else {
                        // Any denied permission shows the message and closes the splash without
                        // opening another screen.
                        MainApp.showToast("请允许应用获取相应的权限", "")
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }
}
