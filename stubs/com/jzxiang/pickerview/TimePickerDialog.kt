// Small stand-in for the unavailable com.jzxiang time-picker library, written for this app's calls.
// It shows a plain DatePicker and a 24-hour TimePicker; labels and wheel styling are not used.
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
    private var minMillis = 0L
    private var maxMillis = Long.MAX_VALUE
    private var currentMillis = System.currentTimeMillis()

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
        fun setYearText(text: String) = this
        fun setMonthText(text: String) = this
        fun setDayText(text: String) = this
        fun setHourText(text: String) = this
        fun setMinuteText(text: String) = this
        fun setCyclic(cyclic: Boolean) = this
        fun setMinMillseconds(millis: Long) = apply { dialog.minMillis = millis }
        fun setMaxMillseconds(millis: Long) = apply { dialog.maxMillis = millis }
        fun setCurrentMillseconds(millis: Long) = apply { dialog.currentMillis = millis }
        fun setThemeColor(color: Int) = this
        /**
         * The type is ignored, so this stub always shows both date and time, unlike the library,
         * where the Type chooses which wheels appear.
         */
        fun setType(type: Type) = this
        fun setWheelItemTextNormalColor(color: Int) = this
        fun setWheelItemTextSelectorColor(color: Int) = this
        fun setWheelItemTextSize(size: Int) = this
        fun build() = dialog
    }
}
