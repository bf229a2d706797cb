/*
 * Date filter values sent as type, index-aligned with DateLabelList labels.
 */
package com.veltalia.online.ui.fragment

class DateRangeList: ArrayList<String>(){
    init {
        add("ALL")
        add("TODAY")
        add("CURRENT_MONTH")
        add("LAST_MONTH")
    }
}
