/*
 * Wraps a list of MessageBean entries together with the total page count and the total message
 * count.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class MessagesBeanX(
    var totalPage: Int,           //消息总页数
    var totalCount: Int,      //消息收到总数
    var messages: List<MessageBean>
):Serializable
