package com.veltalia.online.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltalia.online.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Shared helpers of the screens: form text and checks, error sink, code-to-label mapping for the
 * contract fields, date arithmetic on yyyy-MM-dd texts, and file paths for images.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    /**
     * The trimmed text of the field, "" for a missing view.
     */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * 8-16 characters of letters and digits, with at least one of each.
     */
    public static boolean isValidPassword(String pwd) {
        return pwd != null && pwd.matches("^(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{8,16}$");
    }

    /**
     * Mainland mobile number: 11 digits starting with 1 and a second digit 3-9.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Resident ID number: 18 characters (17 digits and a check character computed with the
     * ISO 7064 MOD 11-2 weights), with a real birth date at positions 7-14.
     */
    public static boolean isValidIdCard(String id) {
        if (id == null || !id.matches("^\\d{17}[0-9Xx]$")) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setLenient(false);
        try {
            Date birth = sdf.parse(id.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return checks.charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * Common onError sink: the failure is only logged, no view is touched and nothing is shown.
     */
    public static void handleError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * Height of the system status bar in px, 0 when it cannot be read.
     */
    public static int getStatusBarHeight(Window window) {
        if (window == null) {
            return 0;
        }
        int id = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? window.getContext().getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Fee payer of a renting contract: "user" or "agent" (the estate company).
     */
    public static String getFeePayerText(Context context, String code) {
        if ("user".equals(code)) {
            return context.getString(R.string.user);
        } else if ("agent".equals(code)) {
            return context.getString(R.string.estate_company);
        }
        return code;
    }

    /**
     * Fee payer of a decoration contract: "user" or "agent" (the decoration company).
     */
    public static String getFeePayerName(Context context, String code) {
        if ("user".equals(code)) {
            return context.getString(R.string.user);
        } else if ("agent".equals(code)) {
            return context.getString(R.string.decorate_company);
        }
        return code;
    }

    public static String getPaymentText(Context context, String code) {
        if ("averageCapital".equals(code)) {
            return context.getString(R.string.pay_debx);
        } else if ("takingBuckle".equals(code)) {
            return context.getString(R.string.pay_ycxzfsxf);
        }
        return code;
    }

    public static String getPaidRentText(Context context, String code) {
        if ("chargeOneForOne".equals(code)) {
            return context.getString(R.string.pay_yyfy);
        } else if ("chargeTwoForOne".equals(code)) {
            return context.getString(R.string.pay_yefy);
        }
        return code;
    }

    /**
     * The renting codes (entireRent, sublet) and the ownership codes (houseContract,
     * propertyOwnership) do not overlap, so the code alone picks the label whatever fqType is.
     */
    public static String getRentTypeText(Context context, String fqType, String code) {
        if ("entireRent".equals(code)) {
            return context.getString(R.string.zhengzu);
        } else if ("sublet".equals(code)) {
            return context.getString(R.string.fenzu);
        } else if ("houseContract".equals(code)) {
            return context.getString(R.string.goufanghetong);
        } else if ("propertyOwnership".equals(code)) {
            return context.getString(R.string.fangchanzheng);
        }
        return code;
    }

    /**
     * "yyyy-MM-dd" to "yyyyMMdd".
     */
    public static String stripDashes(String date) {
        return date == null ? "" : date.replace("-", "");
    }

    /**
     * Whole months and leftover days from start to end (both yyyy-MM-dd), e.g. 2024-01-01 to
     * 2024-06-13 gives [5, 12].
     */
    public static int[] dateDiff(String start, String end) {
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        from.setTimeInMillis(dateToMillis(start));
        to.setTimeInMillis(dateToMillis(end));
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar mark = (Calendar) from.clone();
        mark.add(Calendar.MONTH, months);
        if (mark.after(to)) {
            months--;
            mark = (Calendar) from.clone();
            mark.add(Calendar.MONTH, months);
        }
        int days = (int) Math.round((to.getTimeInMillis() - mark.getTimeInMillis()) / 86400000.0);
        return new int[]{months, days};
    }

    /**
     * A yyyy-MM-dd date as epoch millis, 0 when it cannot be parsed.
     */
    public static long dateToMillis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Sets the list's height to its rows plus dividers, so every row shows inside a scroll view.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * The app's external files directory when storage is mounted, else its internal files dir.
     */
    public static String getFileCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * A new unique object key (file name) for an upload to Qiniu.
     */
    public static String getQiNiuKey() {
        return UUID.randomUUID().toString().replace("-", "") + ".jpeg";
    }

    /**
     * The file path behind a gallery or file Uri, or null when it has none.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
