/*
 * Adds two headers to every request before passing it on: User-Connection set to close, and a
 * User-Agent joining DeviceUtils.getModel(), DeviceUtils.getVersion() and the app version name
 * with colons.
 */
package com.veltalia.online.ui;

import com.veltalia.online.util.DeviceUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

final class UserAgentInterceptor implements Interceptor
{
    public static final UserAgentInterceptor INSTANCE;
    
    public final Response intercept(final Interceptor.Chain chain) throws IOException {
        // header() replaces any earlier value of that name, and the version name is read on each
        // request.
        final Request request = chain.request().newBuilder().header("User-Agent", DeviceUtils.getModel() + ":" + DeviceUtils.getVersion() + ":" + MainApp.Companion.getVersionName()).header("User-Connection", "close").build();
        return chain.proceed(request);
    }
    
    static {
        INSTANCE = new UserAgentInterceptor();
    }
}
