/*
 * Shows one broadcast list, looked up in the local database by the "broadcast_id" extra and the
 * selected school branch id, and lists its groups. The user can rename the list, remove groups or
 * delete the whole list. Removing a group and renaming both change the in-memory Broadcast and
 * then announce the result through an app-wide intent. Deleting the list instead reports back to
 * the calling screen with RESULT_OK.
 */
package net.obtavel.edustaff

import adapter.BroadcastGroupAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import custom.SimpleDividerItemDecorationRecyclerView
import fragments.BroadcastNameDialogFragment
import helper.AlertsHelper
import helper.DbSqlHelper
import kotlinx.android.synthetic.main.activity_broadcast_info.*
import models.Broadcast
import models.Group
import utils.getData

class BroadcastInfoActivity : AppCompatActivity() {

    private var broadcastObject: Broadcast? = null
    private var dbHandler: DbSqlHelper? = null
    private var mAdapter: BroadcastGroupAdapter? = null
    /**
     * Starts empty so the adapter still gets a list when no broadcast is loaded; after a load it
     * points at the broadcast's own group list.
     */
    var listOfGroups: ArrayList<Group> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_info)
        val context = this
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.list_info))
        val branchName: String? = getData(context, "data_selected_school_branch_name") as String?
        supportActionBar?.setSubtitle(branchName)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        dbHandler = DbSqlHelper(context)
        // Without this extra, broadcastObject stays null and the screen shows no name and an empty
        // list.
        if (intent.hasExtra("broadcast_id")) {
            val branchId: String? = getData(context, "data_selected_school_branch_id") as String?
            broadcastObject = dbHandler?.getBroadcastById(intent.getStringExtra("broadcast_id"), branchId!!)
        }
        var mLayoutManager = LinearLayoutManager(context)
        rvBroadcasts?.layoutManager = mLayoutManager
        rvBroadcasts.setHasFixedSize(true)
        mAdapter = BroadcastGroupAdapter(context)
        rvBroadcasts.adapter = mAdapter
        rvBroadcasts.addItemDecoration(
            SimpleDividerItemDecorationRecyclerView(
                context,
                resources,
                R.drawable.divider_line
            )
        )
        if (broadcastObject != null) {
            txtBroadcastName.text = broadcastObject?.name
            listOfGroups = broadcastObject?.broadcastGroups!!
        }
        // The adapter receives a copy, so later changes to listOfGroups appear only after setList
        // is called again.
        mAdapter?.setList(listOfGroups.toMutableList())
        mAdapter?.setOnActionListener { groupObject ->
            if (listOfGroups.size > 1) {
                AlertsHelper.dialogWithCancel(
                    context,
                    getString(R.string.remove),
                    getString(R.string.are_you_sure_remove_group_list),
                    {
                        // cancelled

                    },
                    {
                        // confirmed

                        if (dbHandler?.deleteBroadcastGroup(broadcastObject?.id!!, groupObject.id!!)!!) {
                            // The in-memory list changes only after the database delete returned
                            // true, so screen and database stay in step.
                            broadcastObject?.broadcastGroups?.remove(groupObject)
                            listOfGroups = broadcastObject?.broadcastGroups!!
                            mAdapter?.setList(listOfGroups.toMutableList())
                            // Listeners of the change intent get the new group set, for example
                            // one group left after removing one of two.
                            sendBroadcast()
                        }
                    })
            } else {
                AlertsHelper.showToast(context, getString(R.string.broadcast_min_one_group))
            }
        }
        linearLayoutName.setOnClickListener {
            val frag = BroadcastNameDialogFragment()
            frag.setListName(broadcastObject?.name!!, broadcastObject?.id!!)
            frag.show(supportFragmentManager, "BroadcastNameDialogFragment")
            frag.setOnDialogButtonClicked(object : BroadcastNameDialogFragment.OnDialogButtonClicked {
                override fun onPositiveButtonClicked(listName: String) {
                    txtBroadcastName.text = listName
                    // Only the in-memory name and the label are updated here before the change
                    // intent goes out.
                    broadcastObject?.name = listName
                    sendBroadcast()
                }
            })
        }
        // Unlike the other edits, no change intent is sent here; the caller learns of the deletion
        // through RESULT_OK.
        btnDelete.setOnClickListener {
            dbHandler?.deleteBroadcast(broadcastObject?.id!!)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Takes no argument, so it does not clash with Context.sendBroadcast(Intent), which it calls
     * below to deliver the intent.
     */
    private fun sendBroadcast() {
        val changeIntent = Intent("ON_BROADCAST_CHANGE_FILTER")
        changeIntent.putExtra("list_name", broadcastObject?.name)
        // Carries the groups as JSON from toJSONGroup, next to the list name.
        changeIntent.putExtra("groups", broadcastObject?.toJSONGroup())
        sendBroadcast(changeIntent)
    }
}
