/*
 * Mutable, Serializable data class describing a store, nested inside SalesmanBean.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

/**
 * Width and height are plain Ints with no range checks.
 */
data class StoreBean(var id: String,
                     var name: String,
                     var logoPath: String,
                     var width: Int,
                     var height: Int,
                     var supportDay: Boolean) :Serializable{
}
