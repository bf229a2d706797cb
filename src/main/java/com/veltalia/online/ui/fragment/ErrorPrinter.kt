/*
 * Rx error consumer that casts each item to Throwable and prints its stack trace; the shared
 * instance is typed Any.
 */
package com.veltalia.online.ui.fragment

import io.reactivex.functions.Consumer

internal class ErrorPrinter<T> : Consumer<T> {
    override fun accept(t: T) {
        printError(t!! as Throwable)
    }

    private fun printError(t: Throwable?) {
        t!!.printStackTrace()
    }

    companion object {
        val instance = ErrorPrinter<Any>()
    }
}
