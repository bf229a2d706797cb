/*
 * Both lists are nullable, so callers must handle a missing month list or BackPayBean list.
 */
package com.veltalia.online.ui.model

import java.io.Serializable
import java.util.ArrayList

data class PayBackBean(
    var supportMonth: ArrayList<String>?,
    var supportPayBack: ArrayList<BackPayBean>?
):Serializable
