/*
 * Picker labels for the date filter, index-aligned with DateRangeList values.
 */
package com.veltalia.online.ui.fragment

class DateLabelList: ArrayList<String>(){

    init {
        add("全部")
        add("今天")
        add("当月")
        add("上月")
    }

}
