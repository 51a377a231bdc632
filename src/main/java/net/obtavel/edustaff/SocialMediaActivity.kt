/*
 * Lists the school's social media links in a two-column grid under a toolbar titled with the
 * selected branch name. It reads the branch name and a JSON list from stored data through getData,
 * then parses the list with jsonToList. Entries whose link is null or empty are dropped, and the
 * rest go to SocialMediaAdapter. When nothing is left, an empty-state layout replaces the grid.
 */
package net.obtavel.edustaff

import adapter.SocialMediaAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import models.SocialMedia
import utils.changeLanglayout
import utils.getData
import utils.jsonToList

class SocialMediaActivity : AppCompatActivity() {
    private lateinit var mAdapter: SocialMediaAdapter

    /**
     * Stays null when nothing is stored under "data_social_media".
     */
    private var listOfSocialMedia: List<SocialMedia>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        changeLanglayout(this)
        setContentView(R.layout.activity_social_media)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.menu_social_media)
        val schoolBranchName: String? =
            context.getData("data_selected_school_branch_name")
        supportActionBar?.subtitle = schoolBranchName
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        //get Social Media list
        val socialMediaPref: String? =
            MyApplication.appContext!!.getData("data_social_media")
        listOfSocialMedia = socialMediaPref?.jsonToList(SocialMedia::class.java)

        // The copy lets entries be removed while the original list is iterated, which avoids a
        // ConcurrentModificationException.
        val socialMediaNonEmptyLink: MutableList<SocialMedia> =
            listOfSocialMedia?.toMutableList() ?: mutableListOf()
        listOfSocialMedia?.forEach {
            // remove drops the first equal element; with three entries and one empty link, two are
            // shown.
            if (it.link.isNullOrEmpty()) socialMediaNonEmptyLink.remove(it)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.rvSocialMedia)
        // Two items per row.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        findViewById<RecyclerView>(R.id.rvSocialMedia).setHasFixedSize(true)

        mAdapter = SocialMediaAdapter(ArrayList(socialMediaNonEmptyLink), context)
        findViewById<RecyclerView>(R.id.rvSocialMedia).adapter = mAdapter
        // This checks the list shown, so no stored list or only empty links show the empty state.
        if (socialMediaNonEmptyLink.size == 0) {
            findViewById<LinearLayout>(R.id.linearlayoutEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvSocialMedia).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.linearlayoutEmpty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvSocialMedia).visibility = View.VISIBLE
        }
    }
}
