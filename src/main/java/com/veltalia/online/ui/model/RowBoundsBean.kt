/*
 * Carries an Int offset and limit, the usual pair for choosing a window of rows.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class RowBoundsBean(
    var offset: Int,
    var limit: Int
) : Serializable
