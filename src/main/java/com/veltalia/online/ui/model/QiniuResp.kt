/*
 * Holds a token string and a state string, and extends no ApiResponse base.
 */
package com.veltalia.online.ui.model

data class QiniuResp(
    var token: String,
    var state: String
)
