/*
 * Shows short message views stacked in one overlay that a single Toast keeps on screen, by calling
 * the Toast's private internal show and hide methods through reflection, so the overlay stays up
 * for as long as it holds messages. showTip inflates a layout, fills in its text and icon, and
 * passes it to showView. showView inserts the view into contentLayout with a slide-in animation
 * and schedules hideView after a delay. hideView animates the view out, removes it 500 ms later,
 * and hides the overlay once only the spacer is left. If a reflective lookup or call fails,
 * useFallback sends later messages through a plain short Toast until reflection works again.
 */
package com.veltalia.online.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltalia.online.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 提醒
 */
public class AppToast {

	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static AppToast instance;
	/**
	 * outerLayout holds bottomLayout, which holds contentLayout; messages go into contentLayout
	 * ahead of its spacer child.
	 */
	LinearLayout outerLayout;// 布局wrap
	LinearLayout bottomLayout;// 下部分
	public LinearLayout contentLayout;// 内容
	Context mContext;// 上下文
	Handler mHandler;// 主线程
	/**
	 * Set to true by any failed reflective step and back to false by each successful one; showView
	 * reads it to pick a path.
	 */
	boolean useFallback = false; // 是否使用 fallback方式
	private boolean enabled = true;

	LinearLayout.LayoutParams wrapParams;
	LinearLayout.LayoutParams matchParams;
	int screenWidth;
	int screenHeight;

	Integer extraOffset;
	int textColor;
	Drawable backgroundDrawable;

	Field tnField;
	Method showMethod;
	Method hideMethod;
	Toast toast;
	/**
	 * Internal object read from the Toast's mTN field; showMethod and hideMethod are invoked on
	 * it.
	 */
	Object tnObject;

	private View toastView;

	private AppToast(Context context) {
		if (context == null || context.getApplicationContext() == null)
			throw new NullPointerException("context can't be null");
		// Keeping the application context means the long-lived instance holds no reference to the
		// caller's activity.
		mContext = context.getApplicationContext();

		// initViews must run first, because initToastReflection attaches outerLayout to the new
		// Toast.
		initViews();
		initToastReflection();

		if(instance != null){
			throw new NullPointerException("error");
		}
	}

	/**
	 * 获取实例
	 * @param context
	 * @return
	 */
	public static AppToast getInstance(Context context){
		if(instance == null){
			instance = new AppToast(context);
		}
		return instance;
	}

	/**
	 * 初始化
	 */
	public void initViews() {
		// Bound to the main looper, so the delayed hide and removal runnables run on the UI
		// thread.
		mHandler = new Handler(mContext.getMainLooper());
		wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		outerLayout = new LinearLayout(mContext);
		outerLayout.setLayoutParams(matchParams);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER);

		bottomLayout = new LinearLayout(mContext);
		// Sized to the screen pixels measured at construction; bottom gravity pushes the stack to
		// the bottom edge.
		LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		bottomLayout.setLayoutParams(bottomParams);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setGravity(Gravity.BOTTOM);

		contentLayout = new LinearLayout(mContext);
		contentLayout.setLayoutParams(matchParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		// The half-screen spacer stays the last child because messages are inserted at index 0, so
		// a child count of 1 means no message is showing.
		View tranCenterView = new View(mContext);
		LinearLayout.LayoutParams tranParams = new LinearLayout.LayoutParams(
				screenWidth, screenHeight / 2);
		tranCenterView.setLayoutParams(tranParams);

		contentLayout.addView(tranCenterView);
		outerLayout.addView(bottomLayout);
		bottomLayout.addView(contentLayout);

		resetStyle();
	}

	/**
	 * 展示消息
	 *
	 * @param msg 消息文字
	 * @param type 图标类型
	 * @param loadingView 布局资源
	 * @param ctx 上下文
	 */
	public void showTip(String msg,String type ,int loadingView, Context ctx) {
		// Inflated with the caller's context, not the application context; the layout must contain
		// R.id.title and R.id.iv_img.
		toastView = LayoutInflater.from(ctx).inflate(loadingView,null);
		toastView.setLayoutParams(wrapParams);
		TextView msgText = toastView.findViewById(R.id.title);
		ImageView loadingImg = toastView.findViewById(R.id.iv_img);
		// Null or empty hides the icon, the three known keys set their image, and any other value
		// keeps the layout's own image.
		if(type==null || type.equals("")){//不显示图标
			loadingImg.setVisibility(View.GONE);
		}else if(type.equals("remind_success")){
			loadingImg.setImageResource(R.mipmap.remind_success);
		}else if(type.equals("remind_warn")){
			loadingImg.setImageResource(R.mipmap.remind_warn);
		}else if(type.equals("remind_error")){
			loadingImg.setImageResource(R.mipmap.remind_error);
		}
		msgText.setText(msg);
		msgText.setTextColor(textColor);
		// Passing nulls selects the default show animation, the default hide animation and a 2500
		// ms delay.
		showView(toastView, null, null, null);
	}

	/**
	 * 设置展示和消失动画
	 * @param view 的view
	 * @param delayMillis 显示多秒后消失
	 * @param showAnim  显示动画
	 * @param hideAnim  隐藏动画
	 */
	public final void showView(final View view, Long delayMillis, Animation showAnim, final Animation hideAnim) {
		// The plain Toast shows only this view; reflection is then retried so the next message can
		// use the overlay again.
		if (useFallback) {
			Toast toast = new Toast(mContext);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
			initToastReflection();
			return;
		}
		// Only the spacer is present, so the overlay is hidden and must be shown before the first
		// message goes in.
		if (contentLayout.getChildCount() == 1) {
			forceShow();
			// A failed show leaves the overlay off screen, so this message takes the plain Toast path.
			if (useFallback) {
				showView(view, delayMillis, showAnim, hideAnim);
				return;
			}
		}
		Animation animShow = (showAnim == null ? createShowAnimation() : showAnim);
		view.clearAnimation();
		view.startAnimation(animShow);
		// Index 0 places the newest message above older ones, with the spacer below them all.
		contentLayout.addView(view, 0);
		// Each message schedules its own removal: with a null delay, hiding starts at 2500 ms and
		// the view is removed at 3000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideView(view, hideAnim);
			}
		}, (delayMillis == null ? 2500 : delayMillis));
	}

	/**
	 * 设置主题
	 */
	public void resetStyle() {
		textColor = Color.WHITE;
		backgroundDrawable = new ColorDrawable(Color.BLACK);
		backgroundDrawable.setAlpha(200);
		extraOffset = null;
	}

	/**隐藏toast view
	 * @param view  toast view
	 * @param hideAnim 隐藏动画
	 */
	public final void hideView(final View view, Animation hideAnim) {
		// Skips views that were already removed or never added.
		if (view == null || contentLayout.indexOfChild(view) < 0)
			return;

		Animation toastHideAnim = (hideAnim == null ? createHideAnimation() : hideAnim);
		view.clearAnimation();
		view.startAnimation(toastHideAnim);
		// The 500 ms wait equals the default hide animation's length, so removal happens after the
		// view has faded out.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (view == null || contentLayout.indexOfChild(view) < 0)
					return;

				contentLayout.removeView(view);
				// The last message is gone, so the overlay is hidden.
				if (contentLayout.getChildCount() == 1)
					hideToast();
			}
		}, 500);
	}

	/**
	 * 展示动画
	 * @return 返回AnimationSet动画
	 */
	protected Animation createShowAnimation() {
		//透明度
		AlphaAnimation aa = new AlphaAnimation(0f, 1f);
		// fillAfter keeps the final state once the animation ends.
		aa.setDuration(500);
		aa.setFillAfter(true);

		//位移x轴,位移y周  x从1.5 到 0, y 从0到 0,
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.5f, TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
		// Starts 1.5 parent widths to the right and slides into place over 500 ms.
		ta.setDuration(500);
		ta.setFillAfter(true);
		ta.setInterpolator(new DecelerateInterpolator()); //减速器

		AnimationSet showAnim = new AnimationSet(true);
		showAnim.addAnimation(aa); //组合动画
		showAnim.addAnimation(ta);

		return showAnim;
	}

	/**
	 * 隐藏动画
	 * @return 返回AnimationSet动画
	 */
	protected Animation createHideAnimation() {
		//alpha 透明度, apha从1变为0,
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(500); //动画时间
		aa.setFillAfter(true); //形象停留在动画结束位置
		//位移x轴,位移y周  x从0 到 -1.5f, y 从0到 0,
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.5f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
		// Slides from its place to 1.5 parent widths to the left while fading out over 500 ms.
		ta.setDuration(500);
		ta.setFillAfter(true);
		ta.setInterpolator(new AccelerateInterpolator());
		AnimationSet hideAnim = new AnimationSet(true);
		hideAnim.addAnimation(aa);
		hideAnim.addAnimation(ta);

		return hideAnim;
	}


	/**
	 * Read once when the class loads.
	 */
	static int sdkInt = Build.VERSION.SDK_INT;

	/**
	 * 利用反射处理actionToast
	 */
	private void initToastReflection() {
		// A fresh Toast replaces the old one each time, and all the reflected members below are
		// looked up again.
		toast = new Toast(mContext);
		toast.setView(outerLayout);
		try {
			// If this private field is absent on the running platform, the catches switch on
			// fallback.
			tnField = Toast.class.getDeclaredField("mTN");
			tnField.setAccessible(true);
			tnObject = tnField.get(toast);
			showMethod = tnObject.getClass().getDeclaredMethod("show");
			hideMethod = tnObject.getClass().getDeclaredMethod("hide");
			useFallback = false;
		} catch (NoSuchFieldException e) {
			useFallback = true;
			System.out.println(e.getMessage());
		} catch (IllegalAccessException e) {
			useFallback = true;
			System.out.println(e.getMessage());
		} catch (IllegalArgumentException e) {
			useFallback = true;
			System.out.println(e.getMessage());
		} catch (NoSuchMethodException e) {
			useFallback = true;
			System.out.println(e.getMessage());
		}
	}
	/**
	 * 展示toast
	 */
	private void forceShow() {
		try {
			// On API levels above GINGERBREAD_MR1, outerLayout is written into the internal
			// mNextView field before show is invoked.
			if(sdkInt > Build.VERSION_CODES.GINGERBREAD_MR1){
				Field tnNextViewField = tnObject.getClass().getDeclaredField("mNextView");
				tnNextViewField.setAccessible(true);
				tnNextViewField.set(tnObject, outerLayout);
			}
			showMethod.invoke(tnObject);
			useFallback = false;
		} catch (Exception e) {
			useFallback = true;
			System.out.println(e.getMessage());
		}
	}

	/**
	 * hide  toast
	 */
	public void hideToast() {
		try {
			// If the lookup failed earlier, hideMethod may be null; the resulting exception is
			// caught below and switches on fallback.
			hideMethod.invoke(tnObject);
			useFallback = false;
		} catch (Exception e) {
			useFallback = true;
			System.out.println(e.getMessage());
		}
	}

}
