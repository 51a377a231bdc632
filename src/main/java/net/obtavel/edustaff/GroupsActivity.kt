/*
 * Lists the school branch's message groups, lets the user filter and select them, and opens a chat
 * with the selection. onCreate sets up the toolbar and RecyclerView, then getlistOfGroups fetches
 * groups through ServiceClient and appends them to listOfGroups, which the adapter displays.
 * Selection lives in each Group's selected flag: the bulk-select dialog result in onDialogAction
 * rewrites those flags, and action_next reads them to build the chat request. One selected group
 * starts ChatActivity directly; several first ask for a broadcast list name.
 */
package net.obtavel.edustaff

import adapter.GroupsAdapter
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import connection.ResponseCallback
import connection.Responses.ResponseGroups
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.SimpleDividerItemDecorationRecyclerView
import fragments.BroadcastNameDialogFragment
import fragments.DialogInterface
import fragments.ListDialogFragment
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_groups.*
import models.Group
import models.Option
import utils.getData
import utils.handleServerErrors
import utils.listToJsonString

/**
 * Implements DialogInterface so the option list shown by action_all reports the picked Option back
 * through onDialogAction.
 */
class GroupsActivity : AppCompatActivity(), DialogInterface {

    private var searchView: SearchView? = null
    var mAdapter: GroupsAdapter? = null

    /**
     * Shared by the adapter and the selection code; flags are changed in place on these objects,
     * so every bulk change must end with notifyDataSetChanged for the rows to redraw.
     */
    var listOfGroups: MutableList<Group?> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups)
        val mContext = this

        this.setSupportActionBar(toolbar)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.title = getString(R.string.groups)
        // Subtitle comes from the branch name stored at login; a null value leaves the subtitle
        // empty.
        this.supportActionBar?.subtitle =
            getData(mContext, "data_selected_school_branch_name") as String?

        toolbar.setNavigationOnClickListener { finish() }

        val mLayoutManager = LinearLayoutManager(mContext)
        rvGroups?.layoutManager = mLayoutManager
        rvGroups.setHasFixedSize(true)


        mAdapter = GroupsAdapter(mContext)
        rvGroups.adapter = mAdapter
        rvGroups.addItemDecoration(
            SimpleDividerItemDecorationRecyclerView(
                mContext,
                this.resources,
                R.drawable.divider_line
            )
        )

        // Loading starts as soon as the views exist, so no user action is needed to fill the list.
        getlistOfGroups()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Associate searchable configuration with the SearchView
        menuInflater.inflate(R.menu.menu_groups, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.maxWidth = Integer.MAX_VALUE

        // listening to search query text change
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // filter recycler view when query submitted
                mAdapter?.filter?.filter(query)
                // Returning false leaves the SearchView's default submit handling in place after
                // filtering.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // filter recycler view when text is changed
                mAdapter?.filter?.filter(query)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_all -> {


                // The string ids form a protocol with onDialogAction: "1" all, "2" teachers, "3"
                // students, "4" unselect, "5" cancel.
                val myOptionList = java.util.ArrayList<Option>()
                myOptionList.add(Option("1", getString(R.string.select_all)))
                myOptionList.add(Option("2", getString(R.string.select_all_staff)))
                myOptionList.add(Option("3", getString(R.string.select_all_students)))
                myOptionList.add(Option("4", getString(R.string.un_select)))
                myOptionList.add(Option("5", getString(R.string.cancel)))

                val listDialogFragment = ListDialogFragment.newInstance("SelectOptionFragment")
                listDialogFragment.setArray(ArrayList(myOptionList))
                listDialogFragment.setClassType(Option::class.java)
                listDialogFragment.setCallback(this)
                listDialogFragment.show(supportFragmentManager, null)
                return true
            }
            R.id.action_next -> {


                // Selection is read from the full listOfGroups, not the filtered view, so groups
                // hidden by the search still count.
                val objectsListSelected = ArrayList<Group>()
                for (group in listOfGroups) {
                    if (group?.selected!!) {
                        objectsListSelected.add(group)
                    }
                }


                if (objectsListSelected.isNotEmpty()) {

                    // A single group goes straight to chat; the intent carries the group as a JSON
                    // list under "objects_list", plus a flag telling ChatActivity it came from
                    // this screen.
                    if (objectsListSelected.size == 1) {

                        val groupsJson = objectsListSelected.listToJsonString()

                        val chatIntent = Intent(
                            this,
                            ChatActivity::class.java
                        )
                        chatIntent.putExtra("objects_list", groupsJson)
                        chatIntent.putExtra("chat_from_groups", true)
                        startActivity(chatIntent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        // Finishing removes this screen from the back stack after the chat opens.
                        finish()
                    } else {


                        // Two or more groups need a broadcast list name; the chat starts only
                        // after the dialog's positive button returns that name, which is added as
                        // "list_name".
                        val broadcastNameDialogFragment = BroadcastNameDialogFragment()
                        broadcastNameDialogFragment.setGroups(ArrayList(objectsListSelected))
                        broadcastNameDialogFragment.show(
                            supportFragmentManager,
                            "BroadcastNameDialogFragment"
                        )
                        broadcastNameDialogFragment.setOnDialogButtonClicked(object :
                            BroadcastNameDialogFragment.OnDialogButtonClicked {
                            override fun onPositiveButtonClicked(listName: String) {

                                val groupsJson = objectsListSelected.listToJsonString()

                                val chatIntent = Intent(this@GroupsActivity, ChatActivity::class.java)
                                chatIntent.putExtra("objects_list", groupsJson)
                                chatIntent.putExtra("chat_from_groups", true)
                                chatIntent.putExtra("list_name", listName)
                                startActivity(chatIntent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                finish()

                            }
                        })
                    }
                } else {
                    AlertsHelper.showToast(this, getString(R.string.no_group_selected))

                }



                return true
            }
        }
        return false
    }

    override fun onDialogAction(result: Any?) {
        if (result is Option) {
            when {
                // Every choice except cancel first clears all flags, so "4" ends with nothing
                // selected and "2" or "3" replace rather than add to the current selection.
                // Example: two staff groups selected, then "3" leaves only student groups
                // selected.
                result.id != "5" -> {
                    for (g in listOfGroups) g?.selected = false
                }
            }
            if (result.id == "1") {
                for (g in listOfGroups) g?.selected = true
            } else if (result.id == "2") {
                // Matching is on the exact type strings "teachers" and "students"; groups of any
                // other type are selected only by "1".
                for (g in listOfGroups.filter { it?.type == "teachers" }) {
                    g?.selected = true
                }
            } else if (result.id == "3") {
                for (g in listOfGroups.filter { it?.type == "students" }) {
                    g?.selected = true
                }
            }

            // Runs for every Option, including cancel, where nothing changed.
            mAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Also used as the retry action from the error dialogs, so it can run more than once.
     */
    fun getlistOfGroups() {

        mAdapter?.setList(listOfGroups, true)
        val values = ContentValues()

        ServiceClient.getGroups(values, object : ResponseCallback {
            override fun onSuccess(result: Any?) {

                // The callback hands back an untyped result, cast here to the groups response.
                val server = result as ResponseServer<ResponseGroups>
                val (hasError, showRetry) = handleServerErrors(
                    this@GroupsActivity,
                    server
                )

                // An error reported by handleServerErrors clears any null entry from the adapter;
                // a retry dialog appears only when showRetry is true, and its first action does
                // nothing, so the screen stays open.
                if (hasError) {
                    mAdapter?.removeNullableObject()
                    if (showRetry) {
                        AlertsHelper.dialogConnectionError(
                            this@GroupsActivity,
                            {},
                            {
                                getlistOfGroups()
                            }
                        )
                    }
                } else {

                    // A null entry is removed from the list before the fetched groups are
                    // appended, so the list holds only real groups.
                    listOfGroups.remove(null)
                    mAdapter?.removeNullableObject()

                    // Groups are appended, not replaced.
                    listOfGroups.addAll(server.data?.groups as MutableList<Group>)
                    mAdapter?.setList(listOfGroups)

                    // With zero groups the empty-state layout replaces the list; otherwise the
                    // list is shown and the empty view hidden.
                    if (listOfGroups.size == 0) {
                        linearlayoutEmpty.visibility = View.VISIBLE
                        rvGroups.visibility = View.GONE
                    } else {
                        linearlayoutEmpty.visibility = View.GONE
                        rvGroups.visibility = View.VISIBLE
                    }
                }

            }

            // On a transport failure the first dialog action closes the screen and the second
            // retries the load.
            override fun onFailure(result: Any?) {
                mAdapter?.removeNullableObject()

                AlertsHelper.dialogConnectionError(
                    this@GroupsActivity,
                    {
                        finish()
                    },
                    {
                        getlistOfGroups()
                    }
                )
            }
        })
    }


}
