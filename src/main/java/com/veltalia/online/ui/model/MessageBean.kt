/*
 * One message entry with its ids, a read flag, title, body text in context and a creation date
 * string.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class MessageBean(
    var id: String,           //消息id
    var storeId: String,
    var isRead: Boolean,
    var context: String,       //信息内容
    var title: String,         //标题
    var createDate: String
) : Serializable
