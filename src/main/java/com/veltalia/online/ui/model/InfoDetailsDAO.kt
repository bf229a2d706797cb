/*
 * Pairs a boolean status with one MessageBean and is not Serializable.
 */
package com.veltalia.online.ui.model

data class InfoDetailsDAO(
    var status: Boolean,
    var message: MessageBean
)
