// Small stand-in for the unavailable com.jzxiang time-picker library, written for this app's calls.
// It shows a plain DatePicker and a 24-hour TimePicker; wheel styling options are only stored.
package com.jzxiang.pickerview

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.jzxiang.pickerview.data.Type
import com.jzxiang.pickerview.listener.OnDateSetListener
import java.util.Calendar

class TimePickerDialog : DialogFragment() {
    private var callBack: OnDateSetListener? = null
    private var cancelText = "Cancel"
    private var sureText = "OK"
    private var titleText = ""
    private var yearText = ""
    private var monthText = ""
    private var dayText = ""
    private var hourText = ""
    private var minuteText = ""
    private var cyclic = true
    private var minMillis = 0L
    private var maxMillis = Long.MAX_VALUE
    private var currentMillis = System.currentTimeMillis()
    private var themeColor = 0
    private var type = Type.ALL
    private var normalTextColor = 0
    private var selectedTextColor = 0
    private var textSize = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val max = maxOf(minMillis, maxMillis)
        val calendar = Calendar.getInstance().apply { timeInMillis = currentMillis.coerceIn(minMillis, max) }
        val datePicker = DatePicker(context).apply {
            maxDate = max
            minDate = minMillis
            init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null)
        }
        val timePicker = TimePicker(context).apply {
            setIs24HourView(true)
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(datePicker)
            addView(timePicker)
        }
        return AlertDialog.Builder(context)
                .setTitle(titleText)
                .setView(ScrollView(context).apply { addView(layout) })
                .setNegativeButton(cancelText, null)
                .setPositiveButton(sureText) { _, _ ->
                    val picked = Calendar.getInstance().apply {
                        clear()
                        set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute)
                    }.timeInMillis
                    callBack?.onDateSet(this, picked.coerceIn(minMillis, max))
                }
                .create()
    }

    class Builder {
        private val dialog = TimePickerDialog()

        fun setCallBack(listener: OnDateSetListener) = apply { dialog.callBack = listener }
        fun setCancelStringId(text: String) = apply { dialog.cancelText = text }
        fun setSureStringId(text: String) = apply { dialog.sureText = text }
        fun setTitleStringId(text: String) = apply { dialog.titleText = text }
        fun setYearText(text: String) = apply { dialog.yearText = text }
        fun setMonthText(text: String) = apply { dialog.monthText = text }
        fun setDayText(text: String) = apply { dialog.dayText = text }
        fun setHourText(text: String) = apply { dialog.hourText = text }
        fun setMinuteText(text: String) = apply { dialog.minuteText = text }
        fun setCyclic(cyclic: Boolean) = apply { dialog.cyclic = cyclic }
        fun setMinMillseconds(millis: Long) = apply { dialog.minMillis = millis }
        fun setMaxMillseconds(millis: Long) = apply { dialog.maxMillis = millis }
        fun setCurrentMillseconds(millis: Long) = apply { dialog.currentMillis = millis }
        fun setThemeColor(color: Int) = apply { dialog.themeColor = color }
        fun setType(type: Type) = apply { dialog.type = type }
        fun setWheelItemTextNormalColor(color: Int) = apply { dialog.normalTextColor = color }
        fun setWheelItemTextSelectorColor(color: Int) = apply { dialog.selectedTextColor = color }
        fun setWheelItemTextSize(size: Int) = apply { dialog.textSize = size }
        fun build() = dialog
    }
}
