/*
 * Drives the repayment-plan web page. The loan id extra is encoded into the page path, and the
 * WebView gets JavaScript, DOM storage and the "android" bridge. Its client keeps HTTPS links on
 * the page's host inside the view and hands any other link to an ACTION_VIEW intent. The left bar
 * button closes the screen.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.jsbridge.WebJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RefundInfoActivityTest {

    /** The plan page of the Base64 loan id; links on its host stay in the view, others open outside. */
    @Test
    public void repaymentPlan() {
        RefundInfoActivity page = open(RefundInfoActivity.class, new Intent().putExtra("loanId", "12"));
        assertEquals("还款计划", ((TextView) page.findViewById(R.id.bar_center)).getText().toString());
        WebView view = page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        // The extra "12" appears as "MTI=" in the path, so any change to how the id is encoded
        // breaks this URL.
        assertEquals("https://store.lender.example/page/loan/MTI=/repayment", web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());
        assertTrue(web.getJavascriptInterface("android") instanceof WebJsBridge);

        // An upper-case host still counts as the page's own host, so the host comparison ignores
        // case. The client returns true but loads the link itself, which is why the last loaded
        // URL changes and no activity starts.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://STORE.lender.example/page/loan/MTI=/detail"));
        assertEquals("https://STORE.lender.example/page/loan/MTI=/detail", web.getLastLoadedUrl());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A foreign host and the page's own host over plain http both leave the view, so the
        // scheme is part of the check.
        for (String out : new String[]{"https://pay.example/cashier", "http://store.lender.example/page"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, out));
            Intent started = nextStarted();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(out, started.getDataString());
        }
        // Outbound links must not touch the WebView, so the detail page is still the last URL it
        // loaded.
        assertEquals("https://STORE.lender.example/page/loan/MTI=/detail", web.getLastLoadedUrl());
        page.findViewById(R.id.bar_left).performClick();
        assertTrue(page.isFinishing());
    }
}
