/*
 * Wraps a single mutable path string in a Java-serializable data class.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

data class AttachEntity(
    var path: String,
) : Serializable
