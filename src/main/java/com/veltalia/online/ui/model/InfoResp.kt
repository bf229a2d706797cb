/*
 * ApiResponse subtype combining an enable flag, two strings and a CountBean.
 */
package com.veltalia.online.ui.model

data class InfoResp(
    var enable: Boolean,
    var userLeavl: String,
    var title: String,
    var count: CountBean
) : ApiResponse()
