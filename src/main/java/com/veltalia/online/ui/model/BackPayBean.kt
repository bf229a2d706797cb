/*
 * Pairs a type string with a desc string; equality and copy cover both.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class BackPayBean(
    var type: String,
    var desc: String,
) : Serializable
