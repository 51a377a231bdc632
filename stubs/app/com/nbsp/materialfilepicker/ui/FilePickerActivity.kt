// Replacement for the material file picker library's FilePickerActivity (com.nbsp, not served by
// any registry; declared in the app manifest): lists the folders, then the files, of the
// device's storage (Environment.getExternalStorageDirectory()), each by name, folders ending in
// "/". Tapping a folder lists it, Back goes up a folder (and leaves at the top), tapping a file
// returns its path under RESULT_FILE_PATH with RESULT_OK. Names starting with a dot are left out
// unless ARG_SHOW_HIDDEN is true.
package com.nbsp.materialfilepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

class FilePickerActivity : Activity() {

    private lateinit var root: File
    private lateinit var current: File
    private var showHidden = false
    private val entries = ArrayList<File>()
    private lateinit var pathView: TextView
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showHidden = intent.getBooleanExtra(ARG_SHOW_HIDDEN, false)
        @Suppress("DEPRECATION")
        root = Environment.getExternalStorageDirectory()

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        pathView = TextView(this)
        val padding = (16 * resources.displayMetrics.density).toInt()
        pathView.setPadding(padding, padding, padding, padding)
        layout.addView(pathView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val file = entries[position]
            if (file.isDirectory) {
                show(file)
            } else {
                setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, file.path))
                finish()
            }
        }
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)

        show(root)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (current != root) {
            show(current.parentFile!!)
        } else {
            super.onBackPressed()
        }
    }

    private fun show(directory: File) {
        current = directory
        pathView.text = directory.path
        entries.clear()
        directory.listFiles()
            ?.filter { showHidden || !it.name.startsWith(".") }
            ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            ?.let { entries.addAll(it) }
        adapter.clear()
        adapter.addAll(entries.map { if (it.isDirectory) it.name + "/" else it.name })
    }

    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
        const val ARG_SHOW_HIDDEN = "arg_show_hidden"
    }
}
