package com.veltalia.online.ui.widget.pickerview.listener;

/**
 * Called when a picker closes, by its buttons, a touch outside or the back key. The argument is
 * the picker itself.
 */
public interface OnPickerDismissListener {

    void onDismiss(Object o);
}
