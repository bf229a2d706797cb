/*
 * ApiResponse subclass whose only payload is an integer message count.
 */
package com.veltalia.online.ui.model

data class MessageCountDAO(
    var messageCounts: Int
) : ApiResponse()
