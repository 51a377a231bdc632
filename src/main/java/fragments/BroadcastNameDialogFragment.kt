/*
 * Dialog that asks for a broadcast list name and either creates a new list or renames an existing
 * one, depending on whether setListName supplied an id. Both save paths check the database for the
 * same name within the selected school branch before writing. On success they pass the name to the
 * registered callback and close the dialog. Callers should call setListName (when renaming),
 * setGroups and setOnDialogButtonClicked before the dialog is shown or its save button is pressed.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import helper.AlertsHelper
import helper.DbSqlHelper
import models.Group
import net.obtavel.edustaff.R
import utils.extractText
import utils.getData
import utils.toEditable

class BroadcastNameDialogFragment : DialogFragment(), View.OnClickListener {
    private var editListName: EditText? = null
    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null
    private var txtError: TextView? = null
    private var dbHandler: DbSqlHelper? = null

    private var onDialogButtonClicked: OnDialogButtonClicked? = null

    private var listName: String? = null
    private var broadcastId: String? = null

    private var selectedSchoolBranchID: String? = null

    private var arrGroups: ArrayList<Group> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_broadcast_name, container, false)

        // The branch id comes from stored data and is force-unwrapped by both save paths, so
        // saving throws if it is missing.
        selectedSchoolBranchID = getData(activity!!, "data_selected_school_branch_id") as String?

        editListName = view.findViewById(R.id.editListName)
        positiveButton = view.findViewById(R.id.positiveButton)
        negativeButton = view.findViewById(R.id.negativeButton)
        txtError = view.findViewById(R.id.txtError)
        positiveButton!!.setOnClickListener(this)
        negativeButton!!.setOnClickListener(this)

        dbHandler = DbSqlHelper(activity?.applicationContext!!)

        // Prefills only when setListName ran before the view was created.
        if(listName != null && editListName != null) {
            editListName?.text = listName?.toEditable()
        }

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
            // broadcastId is set only through setListName, so null means a new list is being
            // created.
            if(broadcastId == null) {
                insertNewBroadcast()
            }
            else {
                updateBroadcast()
            }

        }
        else if(v==negativeButton) {
            dialog?.dismiss()
        }
    }

    fun setOnDialogButtonClicked(onDialogButtonClicked: OnDialogButtonClicked) {
        this.onDialogButtonClicked = onDialogButtonClicked
    }

    fun setListName(_listName: String, _broadcastId: String) {
        this.listName = _listName
        this.broadcastId = _broadcastId
    }

    fun setGroups(_arrGroups: ArrayList<Group>) {
        this.arrGroups = _arrGroups
    }

    private fun insertNewBroadcast() {
        val name = editListName?.extractText()
        if(name?.isNotEmpty()!!) {
            val existingBroadcast = dbHandler?.getBroadcastByName(name, null, selectedSchoolBranchID!!)
            // A duplicate name shows the inline error and keeps the dialog open without saving.
            if(existingBroadcast == null) {
                txtError?.visibility = View.GONE
                // arrGroups is the empty list unless setGroups was called.
                dbHandler?.addBroadcast(name, arrGroups, selectedSchoolBranchID!!)
                // The callback is force-unwrapped, so setOnDialogButtonClicked must have been
                // called first.
                onDialogButtonClicked!!.onPositiveButtonClicked(name)
                dialog?.dismiss()
            }
            else {
                txtError?.visibility = View.VISIBLE
            }
        }
        else {
            txtError?.visibility = View.GONE
            AlertsHelper.showToast(activity!!, activity?.getString(R.string.required_field)!!)
        }
    }

    private fun updateBroadcast() {
        val name = editListName?.extractText()
        if(name?.isNotEmpty()!!) {
            // Unlike the insert path, which passes null here, this lookup passes the id of the
            // list being renamed.
            val existingBroadcast = dbHandler?.getBroadcastByName(name, broadcastId!!, selectedSchoolBranchID!!)
            if(existingBroadcast == null) {
                dbHandler?.updateBroadcastName(broadcastId!!, name)
                onDialogButtonClicked!!.onPositiveButtonClicked(name)
                dialog?.dismiss()
            }
            else {
                // Here a duplicate is reported with a toast rather than the inline error text.
                AlertsHelper.showToast(activity!!, activity?.getString(R.string.name_exists)!!)
            }
        }
        else {
            AlertsHelper.showToast(activity!!, activity?.getString(R.string.required_field)!!)
        }
    }

    interface OnDialogButtonClicked {
        fun onPositiveButtonClicked(listName: String)
    }
}
