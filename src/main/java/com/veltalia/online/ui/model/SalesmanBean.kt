/*
 * Mutable data class holding one salesman's fields together with the StoreBean they belong to.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

/**
 * Serializing this class also serializes store, which works because StoreBean implements
 * Serializable too.
 */
data class SalesmanBean(var boss: String,
                        var id: String,
                        var cellphone: String,
                        var password: String,
                        var name: String,
                        var title: String,
                        var type: String,
                        var userLeval: String,
                        var store: StoreBean,
                        var idCard: String) : Serializable {
}
