/*
 * Pairs a message string with a boolean status and, unlike most neighbours, is not Serializable.
 */
package com.veltalia.online.ui.model

data class ErrorResp(
    var message: String,
    var status: Boolean
)
