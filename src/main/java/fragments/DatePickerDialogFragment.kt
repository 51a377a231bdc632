/*
 * Dialog that shows a date picker set to a date given as a yyyy-MM-dd string and returns the
 * chosen date in the same format. setDate must be called before the view is created, and
 * setOnDialogButtonClicked before the confirm button is pressed. Both values are force-unwrapped,
 * so leaving either unset throws. onCreateView parses the stored string and splits it through a
 * Calendar into year, month and day for the picker. onClick formats the picker fields back into a
 * string, hands it to the callback, then dismisses.
 */
package fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import net.obtavel.edustaff.R
import utils.getDateFromString

class DatePickerDialogFragment : DialogFragment(), View.OnClickListener {
    private var datePicker: DatePicker? = null
    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null

    private var onDialogButtonClicked: OnDialogButtonClicked? = null

    private var dateStr: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_date_picker, container, false)

        datePicker = view.findViewById(R.id.datePicker)
        positiveButton = view.findViewById(R.id.positiveButton)
        negativeButton = view.findViewById(R.id.negativeButton)

        // setDate must be called before showing, with a yyyy-MM-dd string; an unparsable or
        // missing value throws.
        val parsedDate = getDateFromString(SimpleDateFormat("yyyy-MM-dd"), dateStr!!)
        val cal = Calendar.getInstance()
        // The Calendar splits the parsed time into the separate year, month and day fields that
        // updateDate needs.
        cal.timeInMillis = parsedDate?.time!!

        // Set the initial date in the DatePicker
        datePicker!!.updateDate(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH),
            cal.get(java.util.Calendar.DAY_OF_MONTH)
        )

        positiveButton!!.setOnClickListener(this)
        negativeButton!!.setOnClickListener(this)

        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Dialog width is 90% of screen width, e.g. 1080 px gives 972.
            val width = (resources.displayMetrics.widthPixels * 0.90).toInt()
            dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View) {
        if(v==positiveButton) {
            // The picker's month is zero-based, so 1 is added; a month of 0 is written as "01".
            // Locale.US keeps the digits ASCII whatever the device locale.
            onDialogButtonClicked!!.onPositiveButtonClicked(
                String.format(
                    Locale.US,
                    "%04d-%02d-%02d",
                    datePicker!!.year,
                    datePicker!!.month + 1,
                    datePicker!!.dayOfMonth
                )
            )
            dialog?.dismiss()
        }
        else if (v == negativeButton) {
            dialog?.dismiss()
        }
    }

    fun setOnDialogButtonClicked(onDialogButtonClicked: OnDialogButtonClicked) {
        this.onDialogButtonClicked = onDialogButtonClicked
    }

    fun setDate(dateStr: String) {
        this.dateStr = dateStr
    }

    interface OnDialogButtonClicked {
        fun onPositiveButtonClicked(date: String)
    }
}
