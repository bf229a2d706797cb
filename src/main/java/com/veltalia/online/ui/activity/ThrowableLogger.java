/*
 * A single shared error consumer that casts its argument to Throwable and prints its stack trace.
 */
package com.veltalia.online.ui.activity;

import io.reactivex.functions.Consumer;

final class ThrowableLogger implements Consumer {
    public static final ThrowableLogger INSTANCE = new ThrowableLogger();

    ThrowableLogger() {
    }

    @Override
    public void accept(Object o) {
        printError((Throwable) o);
    }

    public final void printError(Throwable throwable) {
        throwable.printStackTrace();
    }
}
