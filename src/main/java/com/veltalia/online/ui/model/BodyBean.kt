/*
 * Holds one page of query results: counts, page numbers, previous and next flags, row bounds, and
 * the ResultBean rows.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

/**
 * Java serialization of this class succeeds only if RowBoundsBean and ResultBean are serializable
 * too.
 */
data class BodyBean(
    var pageSize: Int,
    var pageNo: Int,
    var totalCount: Int,
    var autoCount: Boolean,
    var queryAll: Boolean,
    var pageNumEnd: Int,
    var hasPre: Boolean,
    var hasNext: Boolean,
    var totalPages: Int,
    var nextPage: Int,
    var prePage: Int,
    var rowBounds: RowBoundsBean,
    var pageNumStart: Int,
    var first: Int,
    var result: List<ResultBean>,
) : Serializable
