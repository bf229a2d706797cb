/*
 * Serializable holder of a string return code, a string message and a BodyBean.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class LinkedAddressResp(
    var retCode: String,
    var retMsg: String,
    var body: BodyBean
) : Serializable
