/*
 * Robolectric tests of IssueFeedbackActivity. feedback opens it through SetActivity's entry the
 * way a user would. submit fills both fields, taps submit and waits for one toast. choose follows
 * the picture popup to the gallery and returns a file Uri as the picked result. The tests cover
 * the form checks in order, a picture uploaded to the server's upload store and sent as a path, a
 * file that is not an image, an upload that storage answers with 401, and a submit refused after
 * reset.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.veltalia.online.DecodingMediaStore;
import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IssueFeedbackActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    private static IssueFeedbackActivity feedback() {
        // Going through SetActivity also checks that its feedback row starts this screen; the
        // started intent is then used to build it.
        SetActivity set = open(SetActivity.class, new Intent());
        set.findViewById(R.id.ll_issue_feedback).performClick();
        return open(IssueFeedbackActivity.class, nextStarted());
    }

    /**
     * Each call sets both fields and waits for one toast, so the form checks can be walked one
     * after another with this one helper.
     */
    private static void submit(IssueFeedbackActivity screen, String question, String mobile, String toast) {
        type(screen, R.id.et_question, question);
        type(screen, R.id.et_mobile, mobile);
        screen.findViewById(R.id.btn_submit).performClick();
        waitForToast(toast);
    }

    /** The user taps the picture, chooses the gallery and picks this file. */
    private static void choose(IssueFeedbackActivity screen, File file) {
        screen.findViewById(R.id.iv_img).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_gallery).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // receiveResult hands the result to the screen as if the gallery had returned this file's
        // Uri, matched to the intent the screen started.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Every check in order, a picture from the gallery uploaded, the feedback stored with its path: "提交成功". */
    @Test
    public void submitWithPicture() throws Exception {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        IssueFeedbackActivity screen = feedback();
        submit(screen, "", "", "请填写问题描述");
        submit(screen, "合同列表打不开", "", "请填写手机号码");
        // Ten digits, one fewer than the eleven of the accepted number below, trips the format
        // check.
        submit(screen, "合同列表打不开", "1380000000", "手机号码格式不正确");

        File png = new File(app().getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 16 by 16 PNG is written so the app has an actual image to decode and upload.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView image = screen.findViewById(R.id.iv_img);
        Drawable before = image.getDrawable();
        // The upload count taken before the pick lets the test prove that exactly one file was
        // stored.
        int stored = StandInServer.uploads().size();
        image.performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The tv_select option leads only to a toast; the same popup's gallery option is used
        // next.
        popup.getContentView().findViewById(R.id.tv_select).performClick();
        waitForToast("暂不支持");
        popup.getContentView().findViewById(R.id.tv_gallery).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The drawable reference is compared, so any new drawable set after the pick ends the
        // wait.
        waitFor(() -> image.getDrawable() != before);
        assertEquals(stored + 1, StandInServer.uploads().size());

        submit(screen, "合同列表打不开", "13900000009", "提交成功");
        assertTrue(screen.isFinishing());
        Map<String, String> sent = StandInServer.feedback().get(0);
        assertEquals("合同列表打不开", sent.get("question"));
        assertEquals("13900000009", sent.get("mobile"));
        // The sent path has one leading character more than the upload store's key, which
        // substring(1) removes.
        assertTrue(StandInServer.uploads().containsKey(sent.get("path").substring(1)));
    }

    /** A file that is no picture is refused without ending the screen, and not shown. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMediaStore.class)
    public void notAPicture() throws Exception {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        IssueFeedbackActivity screen = feedback();
        // The test runs in native graphics mode, so the file's bytes are really decoded and text
        // fails the way it would on a device.
        File text = new File(app().getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "合同列表打不开".getBytes(StandardCharsets.UTF_8));
        ImageView image = screen.findViewById(R.id.iv_img);
        Drawable before = image.getDrawable();
        choose(screen, text);
        // assertSame proves the original drawable object is still shown and no replacement was
        // set.
        assertSame(before, image.getDrawable());
    }

    /** A picture the storage refuses is not shown, and the feedback goes without it. */
    @Test
    public void uploadRefused() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        IssueFeedbackActivity screen = feedback();
        // The storage host answers the upload with 401 and an error body.
        StandInServer.answer("qiniup.com", 401, "{\"error\":\"expired token\"}");
        File png = new File(app().getFilesDir(), "refused.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView image = screen.findViewById(R.id.iv_img);
        Drawable before = image.getDrawable();
        choose(screen, png);
        // The wait ends on a change or after three seconds, so the unchanged image is checked only
        // after the upload has had time to fail.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> image.getDrawable() != before || System.currentTimeMillis() > end);
        assertSame(before, image.getDrawable());
        submit(screen, "无法上传照片", "13900000008", "提交成功");
        // The path sent is empty, the same as when no picture was chosen.
        assertEquals("", StandInServer.feedback().get(0).get("path"));
    }

    /** Without a picture the path is empty; a server refusal (session ended) says "提交失败". */
    @Test
    public void submitWithoutPictureAndRefused() {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        IssueFeedbackActivity screen = feedback();
        submit(screen, "无法上传照片", "13900000008", "提交成功");
        assertEquals("", StandInServer.feedback().get(0).get("path"));
        screen = feedback();
        // After reset the server refuses this session, so the next submit fails.
        StandInServer.reset();
        submit(screen, "无法上传照片", "13900000008", "提交失败");
        assertFalse(screen.isFinishing());
        // The list is empty: reset removed the earlier entry, and the refused submit stored
        // nothing.
        assertTrue(StandInServer.feedback().isEmpty());
    }
}
