/*
 * Shows one student's grades in tabbed pages. The toolbar gets a back arrow that closes the
 * screen, the grades menu title, and the saved school branch name as its subtitle. The pager
 * adapter is built, and the tab strip linked to it, only when the launching intent carries a
 * "student_id" extra.
 */
package net.obtavel.edustaff

import adapter.GradesFragmentPagerAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_grades.*
import utils.changeLanglayout
import utils.getData

class GradesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.changeLanglayout()
        setContentView(R.layout.activity_grades)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_grade)
        val schoolName = this.getData("data_selected_school_branch_name")
        supportActionBar?.subtitle = schoolName
        toolbar.setNavigationOnClickListener{

            finish()
        }
        if (intent.hasExtra("student_id")) {
            val studentId = intent.getStringExtra("student_id")

            viewpager.adapter = GradesFragmentPagerAdapter(supportFragmentManager,
                studentId!!
            )
            // Give the TabLayout the ViewPager
            sliding_tabs.setupWithViewPager(viewpager)
        }
        // This keeps up to two pages on each side of the current tab alive. It is set even when no
        // adapter was attached.
        viewpager.offscreenPageLimit = 2


    }


}
