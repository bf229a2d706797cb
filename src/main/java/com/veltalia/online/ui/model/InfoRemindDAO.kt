/*
 * Serializable pair of a MessagesBeanX value and a boolean status.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class InfoRemindDAO(
    var messages: MessagesBeanX,
    var status: Boolean
) : Serializable
