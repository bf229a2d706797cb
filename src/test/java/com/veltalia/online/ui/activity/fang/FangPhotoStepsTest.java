/*
 * Walks the renting contract's photo steps against StandInServer. Each step screen shows a
 * RecyclerView of slots; tapping a slot opens a popup with gallery and camera entries, and the
 * picked image is uploaded. The slot's image view is then tagged with the stored path that submit
 * sends to the server. The route after FangRepayActivity depends on the account's isSeal and
 * isUploadLeaseContract flags, and editing (beFrom "02") starts the slots from the contract's own
 * photos. pick, tap and path share one convention: slot n is adapter position n, and its path is
 * the tag on iv_upimage, or empty when there is none.
 */
package com.veltalia.online.ui.activity.fang;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.standin.State;
import com.veltalia.online.ui.activity.CodeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FangPhotoStepsTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The hand-held ID screen, started as the system would (nothing in the app starts it): empty slot refused, then a picked photo is uploaded and stored. */
    @Test
    public void handHeldIdPhoto() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        // Any renting contract still in state "01"; rentingLoan throws if there is none.
        String id = rentingLoan("01");
        NewContractFangThreeActivity three = open(NewContractFangThreeActivity.class,
                new Intent().putExtra("loanId", id).putExtra("idcard", (String) null));
        three.findViewById(R.id.btn_submit).performClick();
        // Submitting with the only slot empty toasts and stays on the step.
        waitForToast("请上传手持身份证");
        String key = pick(three, 0);
        three.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        // The slot's tag is the stored key, and submit writes it to the contract's identityHold
        // field.
        assertEquals(key, StandInServer.contract(id).get("identityHold"));
    }

    /** Unsealed store: the photo steps, lease photos (5 slots, both checks), agency photos (first 5 required) -> QR screen. */
    @Test
    public void unsealedStoreLeaseThenAgencyPhotos() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("01");
        FangRepayActivity repay = open(FangRepayActivity.class,
                new Intent().putExtra("beFrom", "01").putExtra("fqType", "02").putExtra("loanId", id));
        // The total label is filled when the repayment plan arrives, so its prefix marks the data
        // as loaded.
        waitFor(() -> ((TextView) repay.findViewById(R.id.total_tv)).getText().toString().startsWith("合计还款金额  "));
        assertEquals(10, ((ListView) repay.findViewById(R.id.infoList)).getAdapter().getCount());
        repay.findViewById(R.id.confirm_tv).performClick();
        Intent toLease = nextStarted(NewContractFangOneActivity.class);
        // The intent is copied so the step opened on the next line still gets its own. The
        // untouched copy is left with "是".
        assertTrue(exits(open(NewContractFangOneActivity.class, new Intent(toLease)), "是"));
        NewContractFangOneActivity lease = open(NewContractFangOneActivity.class, toLease);
        String[] keys = new String[5];
        keys[0] = pick(lease, 0);
        // Once a slot holds a photo, answering "否" keeps the step open.
        assertFalse(exits(lease, "否"));
        lease.findViewById(R.id.btn_submit).performClick();
        // One lease photo out of five is refused; all five slots are required.
        waitForToast("租赁合同资料不全");
        for (int n = 1; n < 5; n++) {
            keys[n] = pick(lease, n);
        }
        lease.findViewById(R.id.btn_submit).performClick();
        // Submit has stored the five lease keys on the contract, in slot order, before the agency
        // step opens.
        NewContractFangTwoActivity agency = open(NewContractFangTwoActivity.class, nextStarted(NewContractFangTwoActivity.class));
        State.Loan loan = StandInServer.contract(id);
        assertArrayEquals(keys, new String[]{loan.get("leaseInfo"), loan.get("leaseAddress"), loan.get("leaseArea"),
                loan.get("leaseRent"), loan.get("leaseStamp")});
        // Only four of the five required agency photos, so submit is refused. The two optional
        // slots are never filled.
        for (int n = 0; n < 4; n++) {
            keys[n] = pick(agency, n);
        }
        agency.findViewById(R.id.btn_submit).performClick();
        waitForToast("房屋委托合同资料不全");
        keys[4] = pick(agency, 4);
        agency.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        assertArrayEquals(keys, new String[]{loan.get("agencyInfo"), loan.get("agencyAddress"), loan.get("agencyDate"),
                loan.get("agencyRent"), loan.get("agencyStamp")});
        // Finishing the agency step moves the contract to state "02".
        assertEquals("02", loan.applyState);
        // Five lease photos plus five agency photos give at least 10 uploads.
        assertTrue(StandInServer.uploads().size() >= 10);
    }

    /** The photo steps when editing (beFrom "02"): the slots come filled from the contract, one photo is replaced. */
    @Test
    public void editedContractKeepsItsPhotos() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("02");
        // edit supplies the loaded LoanDetailDAO that seeds FangRepayActivity for editing.
        Intent edit = edit(id);
        open(FangRepayActivity.class, new Intent().putExtra("beFrom", "02").putExtra("loanId", id)
                .putExtra("loanDetails", edit.getSerializableExtra("loanDetails"))).findViewById(R.id.confirm_tv).performClick();
        NewContractFangOneActivity lease = open(NewContractFangOneActivity.class, nextStarted(NewContractFangOneActivity.class));
        // Replaces only the stamp slot; the other four keep the contract's seeded paths.
        String stamp = pick(lease, 4);
        lease.findViewById(R.id.btn_submit).performClick();
        NewContractFangTwoActivity agency = open(NewContractFangTwoActivity.class, nextStarted(NewContractFangTwoActivity.class));
        agency.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        State.Loan loan = StandInServer.contract(id);
        // Untouched slots submit the contract's original paths, and the agency step submits its
        // seeded photos without any pick.
        assertEquals("/seed/lease-1.png", loan.get("leaseInfo"));
        assertEquals(stamp, loan.get("leaseStamp"));
        assertEquals("/seed/agency-5.png", loan.get("agencyStamp"));
    }

    /** Sealed store: without upload straight to the QR screen, and the sealed store's lease photo step -> QR screen. */
    @Test
    public void sealedStoreRoutes() throws Exception {
        startServer();
        // With isSeal alone, confirm goes straight to CodeActivity with no photo step.
        StandInServer.accounts().get(FANG_PHONE).isSeal = true;
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("01");
        Intent toRepay = new Intent().putExtra("beFrom", "01").putExtra("fqType", "02").putExtra("loanId", id);
        open(FangRepayActivity.class, toRepay).findViewById(R.id.confirm_tv).performClick();
        nextStarted(CodeActivity.class);

        // Adding isUploadLeaseContract sends a sealed store to NewContractFangOneUpLoadActivity
        // instead. The account is signed in again after the flag changes.
        StandInServer.accounts().get(FANG_PHONE).isUploadLeaseContract = true;
        signIn(FANG_PHONE, FANG_PASSWORD);
        open(FangRepayActivity.class, toRepay).findViewById(R.id.confirm_tv).performClick();
        Intent toLease = nextStarted(NewContractFangOneUpLoadActivity.class);
        assertTrue(exits(open(NewContractFangOneUpLoadActivity.class, new Intent(toLease)), "是"));
        NewContractFangOneUpLoadActivity lease = open(NewContractFangOneUpLoadActivity.class, toLease);
        lease.findViewById(R.id.btn_submit).performClick();
        // Here submit with no photos at all is refused, and all five lease slots are required.
        waitForToast("租赁合同资料不全");
        String[] keys = new String[5];
        for (int n = 0; n < 5; n++) {
            keys[n] = pick(lease, n);
        }
        assertFalse(exits(lease, "否"));
        lease.findViewById(R.id.btn_submit).performClick();
        nextStarted(CodeActivity.class);
        State.Loan loan = StandInServer.contract(id);
        assertArrayEquals(keys, new String[]{loan.get("leaseInfo"), loan.get("leaseAddress"), loan.get("leaseArea"),
                loan.get("leaseRent"), loan.get("leaseStamp")});
    }

    /**
     * The four step screens that share the slot grid, the submit button and the failure handling
     * checked below.
     */
    private static final List<Class<? extends Activity>> STEPS = Arrays.asList(NewContractFangOneActivity.class,
            NewContractFangOneUpLoadActivity.class, NewContractFangTwoActivity.class, NewContractFangThreeActivity.class);

    /** A submission the server refuses shows its message, ends the loading and stays on the step. */
    @Test
    public void refusedSubmissionStays() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        String id = rentingLoan("02");
        // Prefilled with an idcard path and the contract's details, so submit gets past the local
        // checks and reaches the server.
        Intent filled = new Intent().putExtra("beFrom", "02").putExtra("loanId", id).putExtra("idcard", "/seed/id.png")
                .putExtra("loanDetails", edit(id).getSerializableExtra("loanDetails"));
        for (Class<? extends Activity> step : STEPS) {
            // Each step gets a refusal whose message is its own class name, so the toast shows the
            // message came from this step's request.
            StandInServer.answer("loans/" + id, 200, "{\"status\":false,\"message\":\"" + step.getSimpleName() + "\"}");
            Activity screen = open(step, new Intent(filled));
            screen.findViewById(R.id.btn_submit).performClick();
            waitForToast(step.getSimpleName());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        }
    }

    /** A token request that fails, a token refused, an empty or unreadable token answer and a refused upload each end the loading and leave the slot empty. */
    @Test
    public void failedUploadLeavesSlotEmpty() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        Intent intent = new Intent().putExtra("beFrom", "01").putExtra("loanId", rentingLoan("01"));
        for (Class<? extends Activity> step : STEPS) {
            Activity screen = open(step, new Intent(intent));
            // Stops the server after the screen is open, so the token request cannot connect.
            StandInServer.stop();
            try {
                failedPick(screen);
            } finally {
                // finally restarts the server even if the check fails, so later steps and tests
                // still have one.
                StandInServer.start();
            }
            // Three token answers in turn: an empty token with state FAIL, an empty body, and a
            // 502 HTML page.
            StandInServer.answer("controller.jsp", 200, "{\"token\":\"\",\"state\":\"FAIL\"}");
            failedPick(screen);
            StandInServer.answer("controller.jsp", 200, "");
            failedPick(screen);
            StandInServer.answer("controller.jsp", 502, "<html>Bad Gateway</html>");
            failedPick(screen);
            // Resets so the token request succeeds, then makes the upload itself answer 401.
            StandInServer.reset();
            StandInServer.answer("qiniup.com", 401, "{\"error\":\"expired token\"}");
            failedPick(screen);
            // Clears the override before the next step class.
            StandInServer.reset();
        }
    }

    /** The photo taken reaches its slot though the step was recreated while the camera was open. */
    @Test
    public void cameraOutlastsTheStep() throws Exception {
        startServer();
        signIn(FANG_PHONE, FANG_PASSWORD);
        Intent intent = new Intent().putExtra("beFrom", "01").putExtra("loanId", rentingLoan("01"));
        // Mounted external storage is needed for the camera's output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends Activity> step : STEPS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(step, new Intent(intent).setClass(app(), step)).setup();
            RecyclerView grid = controller.get().findViewById(R.id.scroll_grid);
            // The last slot in the grid, so tap scrolls it into view first.
            int n = grid.getAdapter().getItemCount() - 1;
            Intent asked = tap(controller.get(), n, R.id.tv_camera);
            // The camera intent carries its output URI in EXTRA_OUTPUT; the test writes the
            // picture there itself.
            Uri uri = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // FileProvider keeps the storage root of the first test that used it, so the file may come under "root".
            File shot = uri.getPath().startsWith("/root/") ? new File(uri.getPath().substring(5))
                    : new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/external", ""));
            // Writes the picture to the file the URI maps to, as a camera would.
            image(shot);
            // Recreates the step while the camera is out. The result below goes to the new
            // instance, which must still know which slot and file were asked for.
            controller.recreate();
            // Registers the file's stream for the URI so that reading the URI returns the picture.
            shadowOf(controller.get().getContentResolver()).registerInputStream(uri, new FileInputStream(shot));
            // The result data is null, as when a camera writes to EXTRA_OUTPUT, so the screen can
            // only use the URI it kept.
            shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, null);
            // The slot gets a stored path beginning with "/" once the upload is done.
            waitFor(() -> path(controller.get(), n).startsWith("/"));
        }
    }

    /** Opens the contract's detail screen for editing, taps its next button; returns the edit form it starts. */
    private static Intent edit(String id) {
        // contractType "02" with update "true" makes the detail screen offer its next button for
        // editing.
        ContractFangDetailsActivity detail = open(ContractFangDetailsActivity.class, new Intent().putExtra("loanId", id)
                .putExtra("contractType", "02").putExtra("update", "true"));
        // Waits for a loaded field before tapping, so the edit intent carries the loaded details.
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_fz_monthlyPayments)).getText().length() > 0);
        detail.findViewById(R.id.btn_next).performClick();
        return nextStarted(NewContractFangActivity.class);
    }

    private static void failedPick(Activity screen) throws Exception {
        shadowOf(screen).receiveResult(tap(screen, 0, R.id.tv_gallery), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(new File(app().getCacheDir(), "failed.png")))));
        // Waits for the loading dialog to close, then drains the main looper so any late callback
        // runs before the slot is read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // After each kind of failure the slot is still without a path.
        assertEquals("", path(screen, 0));
    }

    static String rentingLoan(String state) {
        for (State.Loan l : StandInServer.contracts()) {
            if (l.kind.equals("renting") && l.applyState.equals(state)) {
                return l.id;
            }
        }
        // A missing contract fails the test with the state it looked for.
        throw new AssertionError("no renting loan in state " + state);
    }

    /** Taps slot n, picks a small real image from the gallery and waits until it is uploaded into the slot; returns its path. */
    static String pick(Activity screen, int n) throws Exception {
        // tap returns the intent the screen started for a result; the gallery entry must ask with
        // ACTION_PICK.
        Intent asked = tap(screen, n, R.id.tv_gallery);
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(new File(app().getCacheDir(), "slot" + n + ".png")))));
        // Returns only once the slot has a non-empty tag, which is the stored path from the
        // upload.
        waitFor(() -> !path(screen, n).isEmpty());
        return path(screen, n);
    }

    /** Taps slot n and the photo menu's entry; returns what the screen asks for. */
    static Intent tap(Activity screen, int n, int choice) {
        RecyclerView grid = screen.findViewById(R.id.scroll_grid);
        // Scrolls first because positions outside the laid-out rows have no view holder; waitFor
        // lets layout run.
        grid.scrollToPosition(n);
        waitFor(() -> grid.findViewHolderForAdapterPosition(n) != null);
        grid.findViewHolderForAdapterPosition(n).itemView.performClick();
        // The app's latest popup is the slot's photo menu, and choice picks the gallery or camera
        // entry.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        // Takes the next activity started for a result off the queue, so each call sees only its
        // own request.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The path slot n shows ("" for none or while it is not laid out). */
    static String path(Activity screen, int n) {
        RecyclerView grid = screen.findViewById(R.id.scroll_grid);
        grid.scrollToPosition(n);
        RecyclerView.ViewHolder slot = grid.findViewHolderForAdapterPosition(n);
        // A slot that is not laid out yet gives null, read as "", the same as an empty slot, so
        // callers poll instead of reading once.
        Object tag = slot == null ? null : slot.itemView.findViewById(R.id.iv_upimage).getTag();
        return tag == null ? "" : tag.toString();
    }

    /** Writes a small real picture to the file. */
    static File image(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 ARGB bitmap compressed to PNG, which is lossless and ignores the quality
            // of 100, gives a small but decodable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
