package com.veltalia.online.ui;

import com.veltalia.online.util.DeviceUtils;

import d.Interceptor;
import d.Request;
import d.Response;

import java.io.IOException;

final class UserAgentInterceptor implements Interceptor
{
    public static final UserAgentInterceptor INSTANCE;
    
    /**
     * The User-Agent value joins the device model, the device version and the app version name
     * with colons. For example, "M1", "10" and "1.0" give "M1:10:1.0".
     */
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request request = chain.vT().xf().H("User-Agent", DeviceUtils.getModel() + ":" + DeviceUtils.getVersion() + ":" + MainApp.Companion.getVersionName()).H("User-Connection", "close").xi();
        return chain.proceed(request);
    }
    
    static {
        INSTANCE = new UserAgentInterceptor();
    }
}
