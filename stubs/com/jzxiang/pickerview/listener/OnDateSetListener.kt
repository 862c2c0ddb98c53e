// Small stand-in for the unavailable com.jzxiang time-picker library, written for this app's calls.
package com.jzxiang.pickerview.listener

import com.jzxiang.pickerview.TimePickerDialog

interface OnDateSetListener {
    fun onDateSet(timePickerView: TimePickerDialog, millseconds: Long)
}
