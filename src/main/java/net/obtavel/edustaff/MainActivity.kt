/*
 * Builds the home screen for a staff user: a two-column grid of menu tiles chosen by the user type
 * stored as JSON under data_user, where tapping a tile opens its activity or, for the branch
 * switcher, a list dialog. onCreate calls changeLanglayout before inflating the layout, puts
 * today's date in the toolbar title and the user's name with the stored branch name in the
 * subtitle, then calls createMainMenu. The tile list, its adapter and the branch list read in
 * createMainMenu are shared with the tap listener. Choosing a different branch in the dialog comes
 * back through onDialogAction, which stores the branch and restarts from the splash screen.
 */
package net.obtavel.edustaff

import adapter.MenuAdapter
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import fragments.DialogInterface
import fragments.ListDialogFragment
import models.Menu
import models.SchoolBranch
import models.User
import utils.changeLanglayout
import utils.getData
import utils.jsonToList
import utils.setData
import utils.toSimpleString
import java.util.Date

class MainActivity : AppCompatActivity(), DialogInterface {
    /**
     * Tile order is insertion order, and the tap listener looks tiles up here by adapter position,
     * so this list and the adapter must stay in step.
     */
    private var menuLists = ArrayList<Menu>()
    private var selectedSchoolBranchName : String? = null
    private var mAdapter: MenuAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.title = Date().toSimpleString()
        // The !! means appContext must already be set, or this throws.
        val user = Gson().fromJson(MyApplication.appContext!!.getData("data_user"), User::class.java)
        val schoolBranchName = getData("data_selected_school_branch_name")
        supportActionBar?.subtitle = "${user.firstName} ${user.lastName} / $schoolBranchName"

        createMainMenu()
    }

    private fun createMainMenu() {
        // A missing value gives false; toBoolean is true only for the text "true", ignoring case.
        val hasNewMessages = getData("data_has_new_messages")?.toBoolean() ?: false
        val user = Gson().fromJson(MyApplication.appContext!!.getData("data_user"), User::class.java)
        selectedSchoolBranchName = getData("data_selected_school_branch_name")

        val schoolBranchesData = MyApplication.appContext!!.getData("data_schoolbranches")
        // Null when no branch list is stored; the !! checks in the manager and default branches
        // would then throw.
        val schoolBranches = if (schoolBranchesData != null) schoolBranchesData.jsonToList(SchoolBranch::class.java) else null

        // Lowercasing lets "Manager" and "MANAGER" both match; a null user or type falls through
        // to the default staff menu.
        when(user?.type?.toLowerCase()) {
            //Manager
            "manager" -> {
                menuLists.add(Menu(getString(R.string.menu_agenda), R.drawable.menu_agenda_selector, AgendaFilterActivity::class.java))
                menuLists.add(Menu(getString(R.string.menu_messages), R.drawable.menu_message_selector, ChatListActivity::class.java, hasNewMessages))
                menuLists.add(Menu(getString(R.string.menu_directory), R.drawable.menu_directory_selector, DirectoryActivity::class.java))
                menuLists.add(Menu(getString(R.string.menu_social_media), R.drawable.menu_socialmedia_selector, SocialMediaActivity::class.java))
                menuLists.add(Menu(getString(R.string.menu_bus_tracking), R.drawable.menu_transportation_selector, BusTrackingActivity::class.java))
                menuLists.add(Menu(getString(R.string.menu_grade), R.drawable.menu_grade_selector, GradesFilterActivity::class.java))
                // The switch tile has no activity class, and the tap listener recognises it only
                // by its title.
                if (schoolBranches!!.size > 1) {
                    menuLists.add(Menu(getString(R.string.switch_branch), R.drawable.menu_schoolbranch_selector, null))
                }
            }
            //Bus Coordinator
            "buscoordinator" -> {
                menuLists.add(Menu(getString(R.string.menu_messages), R.drawable.menu_message_selector, ChatListActivity::class.java, hasNewMessages))
                menuLists.add(Menu(getString(R.string.menu_bus_tracking), R.drawable.menu_transportation_selector, BusTrackingActivity::class.java))
                menuLists.add(Menu(getString(R.string.menu_social_media), R.drawable.menu_socialmedia_selector, SocialMediaActivity::class.java))
            }
            //Other Staff
            else -> {
                menuLists.add(Menu(getString(R.string.menu_messages), R.drawable.menu_message_selector, ChatListActivity::class.java, hasNewMessages))
                menuLists.add(Menu(getString(R.string.menu_social_media), R.drawable.menu_socialmedia_selector, SocialMediaActivity::class.java))
                //MultiSchool
                if (schoolBranches!!.size > 1) {
                    menuLists.add(Menu(getString(R.string.switch_branch), R.drawable.menu_schoolbranch_selector, null))
                }
            }
        }
        //SetupRecyclerView
        findViewById<RecyclerView>(R.id.rvMenus).layoutManager = GridLayoutManager(this, 2)
        // setHasFixedSize can be used here because the grid's size does not depend on its content.
        findViewById<RecyclerView>(R.id.rvMenus).setHasFixedSize(true)
        mAdapter = MenuAdapter(menuLists, this)
        findViewById<RecyclerView>(R.id.rvMenus).adapter = mAdapter

        mAdapter?.setOnActionListener {
            // Any tap, not only the messages tile, clears the stored new-messages flag and the
            // tile badge.
            setData("data_has_new_messages", "false")
            // Cleared only when exactly one menu entry carries a notification
            val notifiedItem = menuLists.singleOrNull {it.hasNotification}
            notifiedItem?.hasNotification = false

            // For example, on the manager menu position 1 opens ChatListActivity;
            // notifyDataSetChanged redraws the grid so the cleared badge disappears.
            if (menuLists[it].activityClass != null) {
                val intent = Intent(this, menuLists[it].activityClass)
                startActivity(intent)
                mAdapter?.notifyDataSetChanged()
            }
            else {
                // The title is compared with the same localized string used when the tile was
                // added, so the two must stay the same.
                if (menuLists[it].title == getString(R.string.switch_branch)) {
                    val fragment = ListDialogFragment.newInstance("SelectOptionFragment")
                    // The dialog gets a copy of the branches read when the menu was built, and
                    // reports the chosen item back through onDialogAction.
                    fragment.setArray(ArrayList(schoolBranches))
                    fragment.setClassType(SchoolBranch::class.java)
                    fragment.setCallback(this)
                    fragment.show(supportFragmentManager, null)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true only for action_main, which opens the settings menu with a fade transition.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_main -> {
            startActivity(Intent(this, SettingsMenuActivity::class.java))
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out)
            true
        }
        else -> {
            false
        }
    }

    override fun onDialogAction(result: Any?) {
        if (result is SchoolBranch) {
            // Picking the branch that is already selected changes nothing.
            if (MyApplication.appContext!!.getData("data_selected_school_branch_id") != result.id) {
                setData("data_selected_school_branch_id", result.id)
                setData("data_selected_school_branch_name", result.name)
                val intent = Intent(this, SplashScreenActivity::class.java)
                // Clearing the task removes this activity and any others, so the splash screen
                // starts again with the new branch id and name stored.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        }
    }
}
