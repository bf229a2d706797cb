/*
 * Holds four values, all typed as strings, so any arithmetic needs parsing first.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class CountBean(
    var total: String,
    var deal: String,
    var ing: String,
    var money: String
) : Serializable
