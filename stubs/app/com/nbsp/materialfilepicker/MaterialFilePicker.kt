// Replacement for the material file picker library's MaterialFilePicker (com.nbsp, not served
// by any registry): a builder that starts FilePickerActivity for a result. The chosen file's path
// comes back under FilePickerActivity.RESULT_FILE_PATH ("result_file_path") with RESULT_OK.
package com.nbsp.materialfilepicker

import android.app.Activity
import android.content.Intent
import com.nbsp.materialfilepicker.ui.FilePickerActivity

class MaterialFilePicker {

    private var activity: Activity? = null
    private var requestCode = 0
    private var hiddenFiles = false

    fun withActivity(activity: Activity): MaterialFilePicker {
        this.activity = activity
        return this
    }

    fun withRequestCode(requestCode: Int): MaterialFilePicker {
        this.requestCode = requestCode
        return this
    }

    /**
     * Whether a file-name filter would also apply to directories. This picker has no file-name
     * filter (the app sets none), so there is nothing for it to change.
     */
    fun withFilterDirectories(filterDirectories: Boolean): MaterialFilePicker {
        return this
    }

    /** Whether files and folders whose names start with a dot are listed. */
    fun withHiddenFiles(hiddenFiles: Boolean): MaterialFilePicker {
        this.hiddenFiles = hiddenFiles
        return this
    }

    fun start() {
        val activity = activity!!
        val intent = Intent(activity, FilePickerActivity::class.java)
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, hiddenFiles)
        activity.startActivityForResult(intent, requestCode)
    }
}
