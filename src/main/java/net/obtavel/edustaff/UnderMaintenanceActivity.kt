package net.obtavel.edustaff

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shown in a new task when the server answers 404 (see handleServerErrors).
 */
class UnderMaintenanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_maintenance)
    }
}
