/*
 * Sets up the application process: MultiDex in attachBaseContext, then in onCreate the Fresco
 * image pipeline, BlockCanary, Bugly with its upgrade checks, the shared toast and the version
 * name. Other code reaches these through static members and the Companion object. One such member
 * is the shared Retrofit ApiService, which the static initializer builds when the class first
 * initializes, before any instance and so before onCreate.
 */
package com.veltalia.online.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.veltalia.online.R;
import com.veltalia.online.api.ApiService;
import com.veltalia.online.ui.activity.MainActivity;
import com.veltalia.online.ui.widget.AppToast;
import com.veltalia.online.util.AppMonitorContext;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;
import java.util.Objects;

public class MainApp extends Application
{
    /**
     * Instance field set in onCreate, so getInstance returns null before that.
     */
    private MainApp appInstance;
    private static AppToast toast;
    public static Context appContext;
    /**
     * Filled as a side effect of getAppVersion.
     */
    private static int versionCode;
    private static String versionName;
    public static ApiService apiService;
    private static final boolean isOpen = false;
    public static final Companion Companion;
    
    public final MainApp getInstance() {
        return this.appInstance;
    }
    
    /**
     * Also stores versionCode. Falls back to "1.0" when the package lookup throws or the name is
     * null or empty, so the result is never null or empty.
     */
    public final String getAppVersion() {
        String versionName;
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            MainApp.versionCode = packageInfo.versionCode;
            if (packageInfo.versionName != null && packageInfo.versionName.length() > 0) {
                versionName = packageInfo.versionName;
            }
            else {
                versionName = "1.0";
            }
        }
        catch (Exception e) {
            versionName = "1.0";
        }
        return versionName;
    }
    
    /**
     * appContext and toast are set here, so Companion.showToast and getContext depend on onCreate
     * having run. versionName is filled last and reads as "" until then, which is why anything
     * reading it earlier gets an empty string.
     */
    public void onCreate() {
        super.onCreate();
        // Runs first in onCreate so Fresco is ready before activities inflate its views;
        // downsampling decodes large images at a reduced size.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
        this.appInstance = this;
        MainApp.appContext = this;
        final AppMonitorContext monitorContext = new AppMonitorContext();
        com.github.moduth.blockcanary.BlockCanary.install(this, monitorContext).start();
        this.initBugly();
        MainApp.toast = AppToast.getInstance(this.getApplicationContext());
        MainApp.versionName = this.getAppVersion();
    }
    
    public final void initBugly() {
        Beta.autoInit = true;
        Beta.autoCheckUpgrade = true;
        Beta.canShowUpgradeActs.add(MainActivity.class);
        // 60000 ms is one minute between upgrade checks and 2000 ms is a two-second initial delay.
        Beta.upgradeCheckPeriod = 60000L;
        Beta.initDelay = 2000L;
        Bugly.init(this.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
    
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can load by
        // the time onCreate starts.
        MultiDex.install(base);
    }
    
    public MainApp() {
    }
    
    static {
        versionName = "";
        Companion = new Companion();
        // Companion must be assigned on the line above first: the name resolves to the field here
        // and getApiService is an instance method, so swapping the two lines would call it through
        // a null field.
        apiService = Companion.getApiService();
    }
    
    public static final synchronized ApiService getApiService() {
        return MainApp.Companion.getApiService();
    }
    
    public static final void showToast(final String text, final String type) {
        MainApp.Companion.showToast(text, type);
    }
    
    public static final class Companion
    {
        public final Context getContext() {
            return MainApp.appContext;
        }
        
        public final String getVersionName() {
            return MainApp.versionName;
        }
        
        public final void showToast(final String text, final String type) {
            Objects.requireNonNull(text);
            Objects.requireNonNull(type);
            final AppToast toast = MainApp.toast;
            toast.showTip(text, type, R.layout.super_toast_theme_light, this.getContext());
        }
        
        /**
         * Built on the first call and shared afterwards. The outer method is synchronized and also
         * takes a lock on MainApp.class around the second null check. Logging stays at BODY
         * only while isOpen is switched on for a debug build; a release build logs nothing.
         */
        public final synchronized ApiService getApiService() {
            if (MainApp.apiService == null) {
                synchronized (MainApp.class) {
                    if (MainApp.apiService == null) {
                        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                        if (MainApp.isOpen) {
                            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                        }
                        // Application interceptors run in the order added, so the logging
                        // interceptor sees each request before UserAgentInterceptor sets its
                        // headers. Failed connections are retried and each of the three timeouts
                        // is 30 seconds.
                        final OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).addInterceptor(loggingInterceptor).addInterceptor(UserAgentInterceptor.INSTANCE).build();
                        // Retrofit rejects a base URL that does not end in a slash; Gson turns
                        // response bodies into objects and the RxJava2 adapter lets ApiService
                        // methods return Rx types.
                        final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://store.example/store/").addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create()).client(okHttpClient).build();
                        MainApp.apiService = retrofit.create(ApiService.class);
                    }
                }
            }
            return MainApp.apiService;
        }
        
        private Companion() {
        }
    }
}
