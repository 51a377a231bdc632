/*
 * Shows the broadcast lists stored locally for the branch id saved under
 * "data_selected_school_branch_id", in a filterable RecyclerView with an empty-state layout. The
 * list is loaded from DbSqlHelper in onCreate and reloaded in onResume, so coming back from
 * another screen refreshes it. Tapping a row opens ChatActivity with that broadcast's groups as
 * JSON. A long press opens a ListDialogFragment whose chosen Option comes back through
 * onDialogAction. The activity keeps listOfBroadcasts as its own copy of the rows and hands the
 * adapter a new mutable copy after every change; the search box works only through the adapter's
 * filter.
 */
package net.obtavel.edustaff

import adapter.BroadcastAdapter

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import custom.SimpleDividerItemDecorationRecyclerView

import fragments.DialogInterface
import fragments.ListDialogFragment

import helper.DbSqlHelper

import kotlinx.android.synthetic.main.activity_broadcast_lists.*

import models.Broadcast
import models.Option

import utils.getData
import utils.listToJsonString

class BroadcastListsActivity : AppCompatActivity(),DialogInterface{

    /**
     * Created in onCreate and dereferenced with !! in onResume and onDialogAction; onCreate always
     * runs first, so it is set by then.
     */
    private var dbHandler: DbSqlHelper? = null

    private var mAdapter: BroadcastAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Delete removes entries from this list, and onResume replaces it wholesale with a fresh
     * database read.
     */
    private var listOfBroadcasts = ArrayList<Broadcast>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_lists)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.broadcast_lists)
        supportActionBar?.subtitle = this.getData("data_selected_school_branch_name")
        toolbar.setNavigationOnClickListener { finish() }
        var linearLayoutManager = LinearLayoutManager(this)
        rvBroadcasts?.layoutManager = linearLayoutManager
        rvBroadcasts.setHasFixedSize(true)
        mAdapter = BroadcastAdapter(this)
        rvBroadcasts.adapter = mAdapter
        rvBroadcasts.addItemDecoration(SimpleDividerItemDecorationRecyclerView(this, this.resources, R.drawable.divider_line))

        dbHandler = DbSqlHelper(this)
        val selectedSchoolBranch = this.getData("data_selected_school_branch_id")
        // The !! throws if no branch id has been saved, so a branch must be selected before this
        // screen opens.
        listOfBroadcasts = dbHandler!!.getAllBroadcasts(selectedSchoolBranch!!)
        mAdapter?.setList(listOfBroadcasts.toMutableList())
        // Empty-state toggle; the same block appears in onResume and after a delete, so a change
        // to it must be made in all three places.
        if(listOfBroadcasts.size == 0)
        {
            linearlayoutEmpty.visibility = View.VISIBLE
            rvBroadcasts.visibility = View.GONE
        }
        else{
            linearlayoutEmpty.visibility = View.GONE
            rvBroadcasts.visibility = View.VISIBLE
        }
        // The groups travel as a JSON string under "objects_list", together with
        // "chat_from_groups" set to true and the list name.
        mAdapter?.setOnActionListener { broadcastObject ->
            val objectsList = broadcastObject.broadcastGroups.listToJsonString()
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("objects_list", objectsList)
            intent.putExtra("chat_from_groups", true)
            intent.putExtra("list_name", broadcastObject.name)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // Offers two options keyed "1" for delete and "2" for info, each carrying the broadcast id
        // as objectId; onDialogAction branches on these same keys, so they must stay in step.
        mAdapter?.setOnLongClickActionListener {
            val arrayList = ArrayList<Option>()
            arrayList.add(Option("1", getString(R.string.delete), it.id))
            arrayList.add(Option("2", getString(R.string.show_info), it.id))
            val fragment = ListDialogFragment.newInstance("SelectOptionFragment")
            fragment.setArray(ArrayList(arrayList))
            fragment.setClassType(Option::class.java)
            // This activity, as DialogInterface, receives the picked Option in onDialogAction.
            fragment.setCallback(this)
            fragment.show(supportFragmentManager, null)
        }
    }

    /**
     * Rereads the database on every resume, so changes made on screens started from here show up
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()
        val selectedSchoolBranch = getData("data_selected_school_branch_id")
        listOfBroadcasts = dbHandler!!.getAllBroadcasts(selectedSchoolBranch!!)
        mAdapter?.setList(listOfBroadcasts.toMutableList())
        if(listOfBroadcasts.size == 0)
        {
            linearlayoutEmpty.visibility = View.VISIBLE
            rvBroadcasts.visibility = View.GONE
        }
        else{
            linearlayoutEmpty.visibility = View.GONE
            rvBroadcasts.visibility = View.VISIBLE
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Anything that is not an Option is ignored.
     */
    override fun onDialogAction(mObject: Any?) {
        if (mObject is Option) {
            val option = mObject
            if (option.id == "1") {
                var result = dbHandler?.deleteBroadcast(option.objectId)
                if(result!!){
                    // singleOrNull gives null when no broadcast, or more than one, has this id;
                    // the screen is then left unchanged even though the database call reported
                    // success.
                    var foundObject: Broadcast? = listOfBroadcasts.singleOrNull() {it.id == option.objectId}
                    if (foundObject != null) {
                        listOfBroadcasts.remove(foundObject)
                        mAdapter?.setList(listOfBroadcasts.toMutableList())
                        if(listOfBroadcasts.size == 0)
                        {
                            linearlayoutEmpty.visibility = View.VISIBLE
                            rvBroadcasts.visibility = View.GONE
                        }
                        else{
                            linearlayoutEmpty.visibility = View.GONE
                            rvBroadcasts.visibility = View.VISIBLE
                        }
                    }
                }
            } else if (option.id == "2"){
                val intent = Intent(this,BroadcastInfoActivity::class.java)
                intent.putExtra("broadcast_id",option.objectId)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    /**
     * Only action_new is handled, opening GroupsActivity; any other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_new -> {
                val intent = Intent(this, GroupsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                return true
            }
        }

        return false
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_broadcast_list, menu)
        val searchManager  = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Integer.MAX_VALUE lets the expanded search field take the toolbar's full width.
        searchView?.maxWidth = Integer.MAX_VALUE
        // Both submit and each text change pass the query to the adapter's filter; returning false
        // leaves the SearchView's default handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                mAdapter?.filter?.filter(query)
                return false
            }
            override fun onQueryTextChange(query: String): Boolean {
                mAdapter?.filter?.filter(query)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }
}
