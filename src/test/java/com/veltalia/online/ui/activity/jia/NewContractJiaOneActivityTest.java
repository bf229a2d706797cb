/*
 * Tests step one of the photo upload, a grid of contract photo slots. Native graphics let pictures
 * really decode and compress, and @Before mounts external storage so photos can be saved. The
 * helpers follow a user's path: tap a slot, choose album or camera in the popup, then answer the
 * activity result with a JPEG written by jpeg. upload then waits for the slot's tag to hold the
 * uploaded path. The content resolver, and for the camera the output file, are filled before the
 * result so the screen can read the picture. NewContractJiaTwoActivityTest reuses these helpers.
 */
package com.veltalia.online.ui.activity.jia;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.jia.NewContractJiaActivityTest.seed;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veltalia.online.DecodingMediaStore;
import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.PhotoActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DecodingMediaStore.class)
public class NewContractJiaOneActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void signedIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
    }

    /** An empty slot refused, a picked and a taken photo compressed, uploaded and shown, view, back key, a
     * submit the contract's state refuses (its message, loading hidden), submit with the photos and no trailing separator. */
    @Test
    public void contractPhotos() throws IOException {
        State.Loan loan = seed("黄强");
        NewContractJiaOneActivity a = open(NewContractJiaOneActivity.class, new Intent().putExtra("beFrom", "01").putExtra("loanId", loan.id));
        assertEquals("装修合同", ((TextView) slot(a, 0).findViewById(R.id.tv_hint)).getText().toString());
        // Submitting while the first slot is empty is refused.
        a.findViewById(R.id.btn_submit).performClick();
        waitForToast("装修合同资料不全");
        String picked = upload(a, 0, R.id.tv_gallery, jpeg(tmp, 64, 48));
        // The gallery answer fills slot 0 and the camera answer fills slot 1. The two images
        // differ in orientation.
        String taken = upload(a, 1, R.id.tv_camera, jpeg(tmp, 48, 64));
        // Two filled slots plus one more.
        assertEquals(3, grid(a).getAdapter().getItemCount());
        // Both photos were saved under ybej_biz in external storage, one file each.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ybej_biz").listFiles();
        assertEquals(2, saved.length);
        // Upload keys lack the leading slash that the shown path has. The sent bytes begin with FF
        // D8, the JPEG start marker, and match one saved file's size, so the saved compressed copy
        // is what is uploaded.
        byte[] sent = StandInServer.uploads().get(picked.substring(1));
        assertEquals((byte) 0xFF, sent[0]);
        assertEquals((byte) 0xD8, sent[1]);
        assertTrue(Arrays.asList(Files.readAllBytes(saved[0].toPath()).length, Files.readAllBytes(saved[1].toPath()).length).contains(sent.length));
        // Clears earlier started activities so the next one read is the viewer.
        shadowOf(app()).clearNextStartedActivities();
        // The slot menu's tv_select opens PhotoActivity with the slot's path.
        menu(a, 1, R.id.tv_select);
        Intent view = nextStarted();
        assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(taken, view.getStringExtra("bitmapUrl"));
        assertFalse(exits(a, "否"));
        // Putting the server record in state "07" makes it refuse the submit. Setting "01" back
        // lets the next submit through.
        loan.applyState = "07";
        a.findViewById(R.id.btn_submit).performClick();
        waitForToast("当前状态不可修改");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        loan.applyState = "01";
        a.findViewById(R.id.btn_submit).performClick();
        Intent next = nextStarted();
        assertEquals(NewContractJiaTwoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getSerializableExtra("loanDetails"));
        assertEquals(Arrays.asList(picked, taken), loan.attach);
        // Takes the last PATCH among the recorded requests. Its second space-separated part gets a
        // scheme so Uri can read the path query. That query lists each photo's path and code with
        // ";" between entries.
        String patch = StandInServer.requests().stream().filter(m -> m.startsWith("PATCH ")).reduce((x, y) -> y).get();
        assertEquals(picked + ",6_1;" + taken + ",6_2", Uri.parse("https://" + patch.split(" ")[1]).getQueryParameter("path"));
    }

    /** Refusals: permission denied, a file that is not a picture, no storage for the photo, no upload token (no
     * network, a failed or an empty token reply: loading hidden, slot empty); nothing is uploaded; the back key's "是" leaves. */
    @Test
    public void photoRefusals() throws IOException {
        State.Loan loan = seed("黄强");
        Intent intent = new Intent().putExtra("beFrom", "01").putExtra("loanId", loan.id);
        // CAMERA is denied before opening, so the screen asks for it. The test then passes the
        // denial to onRequestPermissionsResult itself.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        NewContractJiaOneActivity denied = open(NewContractJiaOneActivity.class, new Intent(intent));
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitForToast("请在程序设置中授予应用应有的权限");
        assertTrue(denied.isFinishing());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        NewContractJiaOneActivity a = open(NewContractJiaOneActivity.class, intent);
        File notPicture = tmp.newFile();
        Files.write(notPicture.toPath(), "not a picture".getBytes());
        // A text file given through the album is refused as not a picture, and no dialog is left
        // showing.
        answer(a, 0, R.id.tv_gallery, notPicture);
        waitForToast("上传的图片不符合格式");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The camera is asked, then storage is removed before its result arrives, so the photo
        // cannot be saved.
        menu(a, 0, R.id.tv_camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForToast("保存失败");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stopping the server makes the token request fail to connect. finally starts it again
        // even if the wait fails, so later steps and tests have a server.
        StandInServer.stop();
        try {
            answer(a, 0, R.id.tv_gallery, jpeg(tmp, 32, 32));
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StandInServer.start();
        }
        // Three token replies that give no usable token: an empty token with FAIL, an empty body,
        // and an HTML page.
        for (String reply : new String[]{"{\"token\":\"\",\"state\":\"FAIL\"}", "", "<html>Bad Gateway</html>"}) {
            StandInServer.answer("files.vendor.example/jsp", 200, reply);
            answer(a, 0, R.id.tv_gallery, jpeg(tmp, 32, 32));
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("", path(a, 0));
        // Only uploads under seed/ exist, so none of the refused pictures reached the server.
        assertTrue(StandInServer.uploads().keySet().stream().allMatch(k -> k.startsWith("seed/")));
        assertTrue(exits(a, "是"));
    }

    static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.scroll_grid);
    }

    static android.view.View slot(Activity a, int slot) {
        // findViewByPosition returns null until the slot is laid out, which is why upload waits
        // for a non-null slot.
        return grid(a).getLayoutManager().findViewByPosition(slot);
    }

    /** The path the slot shows (its picture's tag). */
    static String path(Activity a, int slot) {
        Object tag = slot(a, slot).findViewById(R.id.iv_upimage).getTag();
        // A null tag gives "", so an empty slot compares as empty text.
        return tag == null ? "" : tag.toString();
    }

    /** Taps the slot and the menu entry, which closes the menu. */
    static void menu(Activity a, int slot, int choice) {
        slot(a, slot).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
    }

    /** Answers the album or the camera with this picture. */
    static void answer(Activity a, int slot, int choice, File picture) throws IOException {
        menu(a, slot, choice);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // A camera answer must sit at the output uri the screen put in its capture intent. An
        // album answer returns the file's own uri as result data.
        Uri uri = choice == R.id.tv_camera ? asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.fromFile(picture);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(picture.toPath())));
        if (choice == R.id.tv_camera) {
            // A copy is also placed in child_temp under external storage, named by the output
            // uri's last segment.
            Files.copy(picture.toPath(), new File(Environment.getExternalStorageDirectory(), "child_temp/" + uri.getLastPathSegment()).toPath());
        }
        // A camera result carries no data intent, since the picture is already at the output uri.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, choice == R.id.tv_camera ? null : new Intent().setData(uri));
    }

    /** Answers with the picture and waits for the slot to show its uploaded path. */
    static String upload(Activity a, int slot, int choice, File picture) throws IOException {
        String before = path(a, slot);
        answer(a, slot, choice, picture);
        // The slot must exist and its path must differ from the one before and start with "/",
        // which an empty slot's "" never does.
        waitFor(() -> slot(a, slot) != null && !path(a, slot).equals(before) && path(a, slot).startsWith("/"));
        return path(a, slot);
    }

    static File jpeg(TemporaryFolder tmp, int width, int height) throws IOException {
        // A small RGB image with one coloured pixel in the centre, written as JPEG into the
        // temporary folder. Width and height let callers vary the orientation.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(width / 2, height / 2, 0xFF8800);
        File file = tmp.newFile();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
