/*
 * Shows the list of groups with their last messages, fetched from the server through
 * ServiceClient.getLastGroupsMessage and shown by GroupsLastMessageAdapter. onCreate sets up the
 * toolbar, the list, row clicks, swipe refresh and a broadcast receiver. onResume loads the list
 * only when refreshList is set: it starts true, and the receiver sets it again. Each load sets
 * isGettingData, calls setList with the true flag, then takes out any null entry once either
 * callback runs. While isGettingData is set, a swipe refresh only stops the spinner.
 */
package net.obtavel.edustaff

import adapter.GroupsLastMessageAdapter

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import connection.ResponseCallback
import connection.Responses.ResponseListOfChat
import connection.Responses.ResponseServer
import connection.ServiceClient

import custom.SimpleDividerItemDecorationRecyclerView

import helper.AlertsHelper

import kotlinx.android.synthetic.main.activity_chat_list.*

import models.LastGroupMessage

import utils.getData
import utils.handleServerErrors

class ChatListActivity : AppCompatActivity() {

     /**
      * Set true when a load starts and cleared in both callbacks; it keeps a swipe refresh from
      * starting a second request.
      */
     var isGettingData = false
     var mAdapter: GroupsLastMessageAdapter? = null
     /**
      * Shared with the adapter through setList. Refreshes replace it with a new list, so the new
      * list has to be passed to setList again.
      */
     var listOfGroupsLastMessage: MutableList<LastGroupMessage?> = mutableListOf()
    /**
     * Set here and by the receiver, but read only in onResume. A broadcast that arrives while the
     * screen is hidden therefore causes one reload on the next resume, not an immediate one.
     */
    private var refreshList = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_messages)
        // The cast throws if getData does not return a String.
        val schoolName = getData("data_selected_school_branch_name") as String

        supportActionBar?.subtitle=schoolName

        toolbar.setNavigationOnClickListener {
            finish()
        }
        val mLayoutManager = LinearLayoutManager(this)
        rvChatList?.layoutManager = mLayoutManager
        rvChatList.setHasFixedSize(true)
        mAdapter = GroupsLastMessageAdapter(this)
        rvChatList.adapter = mAdapter
        rvChatList.addItemDecoration(SimpleDividerItemDecorationRecyclerView(this, resources, R.drawable.divider_line))
        // position indexes listOfGroupsLastMessage. The row is marked read locally, with read set
        // to "1", and redrawn before ChatActivity opens with the group as JSON.
        mAdapter?.setOnActionListener { position, mObject ->
            val mLastGroupMessage = listOfGroupsLastMessage[position]
            mLastGroupMessage?.message?.read ="1"
            mAdapter?.notifyDataSetChanged()
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("object_group", mObject.group?.toJSON())
            intent.putExtra("chat_from_groups", false)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        swipe_container.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        swipe_container.setOnRefreshListener {
            // If a load is already running, the swipe is ignored and only the spinner is stopped.
            if (!isGettingData) {
                // Clearing the list and passing it to the adapter empties the view before the new
                // fetch fills it.
                listOfGroupsLastMessage = mutableListOf()
                mAdapter?.setList(listOfGroupsLastMessage)
                getlistOfGroupsLastMessage()
            } else
                swipe_container.isRefreshing = false
        }
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerReceiver(onLastMessageChange, IntentFilter("ON_LAST_MESSAGE_CHANGE_FILTER"))
    }

    override fun onResume() {
        super.onResume()
        // For example, after a broadcast followed by a resume, the list reloads and the flag goes
        // back to false, so later resumes do not reload.
        if (refreshList) {
            listOfGroupsLastMessage = mutableListOf()
            getlistOfGroupsLastMessage()
            refreshList = false
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onLastMessageChange)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_list_groups_last_message, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_chat_broadcast -> {
                val intent = Intent(this, GroupsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            R.id.action_broadcasts -> {
                val intent = Intent(this, BroadcastListsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            else ->
            {
                // Items not handled here return false.
                return false
            }
        }
        return true
    }

    private val onLastMessageChange = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, mIntent: Intent?) {
            // Only this action sets the flag, so other intents delivered here are ignored.
            if (mIntent?.action == "ON_LAST_MESSAGE_CHANGE_FILTER") {
                refreshList = true
            }
        }
    }

 fun getlistOfGroupsLastMessage() {
        isGettingData = true
        // The true flag goes with the null entry that the callbacks later take out through
        // removeNullableObject and remove(null).
        mAdapter?.setList(listOfGroupsLastMessage, true)

        // The request is sent with empty ContentValues.
        val mContentValues = ContentValues()
        ServiceClient.getLastGroupsMessage(mContentValues, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                if (swipe_container.isRefreshing)
                    swipe_container.isRefreshing = false
                val mResponse = result as ResponseServer<ResponseListOfChat>
                // handleServerErrors returns whether the response is an error and whether to offer
                // a retry. The retry action calls this method again.
                val (error, showRetry) = handleServerErrors(this@ChatListActivity, mResponse)
                if (error) {
                    mAdapter?.removeNullableObject()
                    if (showRetry) {
                        AlertsHelper.dialogConnectionError(this@ChatListActivity, {}, {
                            getlistOfGroupsLastMessage()
                        })
                    }
                } else {
                    // remove(null) drops only the first null in the list.
                    listOfGroupsLastMessage.remove(null)
                    mAdapter?.removeNullableObject()
                    // New entries are appended to the current list, which callers clear before
                    // loading.
                    listOfGroupsLastMessage.addAll(mResponse.data?.lastGroupMessages as MutableList<LastGroupMessage>)
                    mAdapter?.setList(listOfGroupsLastMessage)
                    // An empty result shows linearlayoutEmpty and hides the list.
                    if (listOfGroupsLastMessage.size == 0) {
                        linearlayoutEmpty.visibility = VISIBLE
                        rvChatList.visibility = GONE
                    } else {
                        linearlayoutEmpty.visibility = GONE
                        rvChatList.visibility = VISIBLE
                    }
                }
                isGettingData = false
            }

            override fun onFailure(result: Any?) {
                if (swipe_container.isRefreshing)
                    swipe_container.isRefreshing = false
                isGettingData = false
                mAdapter?.removeNullableObject()
                // On failure, the dialog's first action closes the activity and its second retries
                // the load.
                AlertsHelper.dialogConnectionError(this@ChatListActivity, {
                    this@ChatListActivity.finish()
                }, {
                    getlistOfGroupsLastMessage()
                })
            }

        })

    }

}
