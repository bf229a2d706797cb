/*
 * Drives WebActivity under Robolectric through the shadows of its WebView. The tests check the
 * title and the loaded URL, how the WebViewClient routes links, how the WebChromeClient's file
 * chooser hands picked or captured images back to the page, and the JavaScript bridge named
 * "android". Each test opens the screen anew with the same title and URL extras, and only jsBridge
 * signs in first.
 */
package com.sky.finance.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.jsbridge.WebJsBridge;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "https://store.app.example/page/merchant/bank/card";

    @BeforeClass
    public static void server() {
        // Only the server is started here; jsBridge also resets it and grants permissions through
        // startServer before signing in.
        StandInServer.start();
    }

    private static WebActivity page() {
        return open(WebActivity.class, new Intent().putExtra("title", "银行卡管理").putExtra("url", URL));
    }

    /** Title and page; tel: links dial, web links load in the view, other schemes do nothing; the file chooser. */
    @Test
    public void webPage() {
        WebActivity page = page();
        assertEquals("银行卡管理", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        WebView view = page.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());

        // True means the client handled the link itself; for tel: it starts a dial intent, which
        // nextStarted takes off the queue.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:4008001234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/help"));
        assertEquals("http://other.example/help", web.getLastLoadedUrl());
        // The last loaded URL stays the help page and, as checked next, nothing is started, so
        // this scheme is swallowed.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay?x=1"));
        assertEquals("http://other.example/help", web.getLastLoadedUrl());
        assertNull(shadowOf(app()).getNextStartedActivity());

        StringBuilder chosen = new StringBuilder();
        ValueCallback<Uri[]> callback = uris -> chosen.append(uris.length).append(' ').append(uris[0]).append(';');
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an app for the capture action so the chooser can offer a camera intent, which
        // is read below as the first initial intent.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowActivity shadow = shadowOf(page);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        StringBuilder outputs = new StringBuilder();
        // Two rounds: a result carrying a gallery URI, then a result with no data, as a camera
        // returns after writing to its output file.
        for (Intent data : new Intent[]{new Intent().setData(picked), null}) {
            assertTrue(web.getWebChromeClient().onShowFileChooser(view, callback, null));
            Intent chooser = shadow.getNextStartedActivityForResult().intent;
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " image/*",
                    chooser.getAction() + " " + pick.getAction() + " " + pick.getType());
            Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            outputs.append("1 ").append((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).append(';');
            // Delivering the result runs the screen's onActivityResult, which calls the callback
            // kept from this round.
            shadow.receiveResult(chooser, Activity.RESULT_OK, data);
        }
        // Picked from the gallery, then taken with the camera into Pictures/MyApp/IMG_<ms>.jpg through the FileProvider.
        assertTrue(outputs.toString(), outputs.toString().matches("(1 content://com\\.veltalia\\.online\\.fileProvider/"
                + "[^;]*/Pictures/MyApp/IMG_\\d+\\.jpg;){2}"));
        // The first round gives back the picked URI and the second gives back that round's camera
        // output URI; outputs.substring after the first ';' is the second "1 <uri>;" entry.
        assertEquals("1 " + picked + ";" + outputs.substring(outputs.indexOf(";") + 1), chosen.toString());
        page.findViewById(R.id.left_menu).performClick();
        assertTrue(page.isFinishing());
    }

    /** A file chooser left without a choice gives the page no file. */
    @Test
    public void fileChooserCancelled() {
        WebActivity page = page();
        WebView view = page.findViewById(R.id.webView);
        List<Uri[]> given = new ArrayList<>();
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, given::add, null));
        ShadowActivity shadow = shadowOf(page);
        // Cancelling with no data still answers the callback once, with null rather than an empty
        // array.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, given.size());
        assertNull(given.get(0));
    }

    /** The page's bridge "android" gives the session's user id and token, and closes the screen. */
    @Test
    public void jsBridge() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        WebActivity page = page();
        WebJsBridge android = (WebJsBridge) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
        assertEquals("101", android.getUserId());
        // The token must equal what sign-in stored under "_token"; the next check rules out both
        // sides being the empty default.
        assertEquals(PreferenceUtils.get(page, "_token", ""), android.getToken());
        assertFalse(android.getToken().isEmpty());
        android.close();
        assertTrue(page.isFinishing());
    }
}
