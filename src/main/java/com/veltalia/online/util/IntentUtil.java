package com.veltalia.online.util;

import android.content.Context;
import android.content.Intent;

/**
 * Starts screens with String extras.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * Starts cls from context. keyValues alternate key and value ("loanId", id, "userId", uid);
     * a null value is put as null. The caller is not finished.
     */
    public static void startActivity(Context context, Class<?> cls, String... keyValues) {
        Intent intent = new Intent(context, cls);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        context.startActivity(intent);
    }
}
