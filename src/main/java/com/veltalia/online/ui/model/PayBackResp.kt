/*
 * ApiResponse subclass carrying a non-null PayBackBean as its result.
 */
package com.veltalia.online.ui.model

data class PayBackResp(
    var result: PayBackBean
) : ApiResponse()
