/*
 * Shows the list of members returned by the server for one message ID. `onCreate` sets up the
 * toolbar, reads the ID from the intent, wires a `RecyclerView` to a `MessageInfoAdapter` and then
 * calls `listMessageInfo`. That method sends the ID to `ServiceClient.getMessageInfo`. On a clean
 * response it appends the members to `listOfMembers`, hands the list to the adapter and switches
 * between the list and the empty layout. On a flagged error or a failure it clears the adapter's
 * null row and may offer a retry that reruns the same request.
 */
package net.obtavel.edustaff

import adapter.MessageInfoAdapter
import android.content.ContentValues
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseMembers
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.SimpleDividerItemDecorationRecyclerView
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_message_info.*
import models.Member
import utils.getData
import utils.handleServerErrors

/**
 * JSON array of four member records with all-string fields, which `addDummyContent` parses with
 * Gson into `Member` objects.
 */
private const val DUMMY_CONTENT =
    "[ { \"id\": \"7013000009\", \"firstName\": \"Rami\", \"lastName\": \"Nasser\", \"photo\": \"http://photos.example/images/teacher1.jpg\", \"type\": \"teacher\", \"date\": \"1541351246\", \"isRead\": \"0\" }, { \"id\": \"7013000012\", \"firstName\": \"Lina\", \"lastName\": \"Khoury\", \"photo\": \"http://photos.example/images/teacher2.jpg\", \"type\": \"teacher\", \"date\": \"1541263140\", \"isRead\": \"0\" }, { \"id\": \"7013000013\", \"firstName\": \"Dana\", \"lastName\": \"Saad\", \"photo\": \"http://photos.example/images/teacher3.jpg\", \"type\": \"teacher\", \"date\": \"1540898880\", \"isRead\": \"0\" }, { \"id\": \"7013000014\", \"firstName\": \"Hala\", \"lastName\": \"Mansour\", \"photo\": \"https://school.example:444/test/functions/images/7013000014.jpg\", \"type\": \"teacher\", \"date\": \"1538341200\", \"isRead\": \"0\" } ]"

class MessageInfoActivity : AppCompatActivity() {
    /**
     * Remains null when the intent lacks a "message_id" extra, and is then sent as a null
     * messageID.
     */
    private var messageId: String? = null
    /**
     * The element type is nullable so the list can carry a null entry, which the success path
     * strips out before appending server members.
     */
    var listOfMembers: MutableList<Member?> = ArrayList()
    var mAdapter: MessageInfoAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_info)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(
            getString(R.string.message_info)
        )
        // The stored branch name becomes the toolbar subtitle, and a null result is passed
        // straight to `setSubtitle`.
        val branchName = (getData(this, "data_selected_school_branch_name", false) as String?)
        if (supportActionBar != null) supportActionBar!!.setSubtitle(branchName)
        toolbar.setNavigationOnClickListener { finish() }
        val linearLayoutManager = LinearLayoutManager(this)
        rvMembers?.layoutManager = linearLayoutManager
        rvMembers.setHasFixedSize(true)
        if (this.intent.hasExtra("message_id")) {
            messageId = this.intent.getStringExtra("message_id")
        }
        // The adapter must exist before `listMessageInfo` runs, because that method starts by
        // calling `setList` on it.
        mAdapter = MessageInfoAdapter(this)
        rvMembers.setAdapter(mAdapter)
        rvMembers.addItemDecoration(
            SimpleDividerItemDecorationRecyclerView(
                this,
                resources,
                R.drawable.divider_line
            )
        )
        listMessageInfo()
    }

    /**
     * Fills the adapter with the parsed records and forces the list visible, without any server
     * call.
     */
    private fun addDummyContent() {
        val gson = Gson()
        val members = gson.fromJson(DUMMY_CONTENT, Array<Member>::class.java)
        val memberList = members.asList()
        mAdapter?.setList(ArrayList<Member?>(memberList))
        linearlayoutEmpty.visibility = View.GONE
        rvMembers!!.visibility = View.VISIBLE
    }

    fun listMessageInfo() {
        // Hands the current list to the adapter with the second flag set before the request is
        // sent.
        mAdapter?.setList(listOfMembers, true)
        val params = ContentValues()
        params.put("messageID", messageId)
        ServiceClient.getMessageInfo(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                // Unchecked cast: any other result type throws `ClassCastException` here.
                val response = result as ResponseServer<ResponseMembers>
                val pair = handleServerErrors(this@MessageInfoActivity, response)
                // When handleServerErrors flags an error, the member list is left untouched but for
                // the loading row. The retry dialog appears only if the second flag is also set. Its
                // cancel action does nothing, and retry reruns the whole request.
                if (pair.first) {
                    mAdapter?.removeNullableObject()
                    if (pair.second) AlertsHelper.dialogConnectionError(
                        this@MessageInfoActivity,
                        {},
                        { listMessageInfo() })
                } else {
                    // Removes the null entry so the size check below counts only real members.
                    listOfMembers.remove(null)
                    mAdapter?.removeNullableObject()
                    // Appends rather than replaces. A null `data` or `members` makes this cast
                    // throw.
                    listOfMembers.addAll(response.data?.members as MutableList<Member>)
                    mAdapter?.setList(listOfMembers)
                    // With zero members the empty layout is shown and the list hidden. With, for
                    // example, three members it is the reverse.
                    if (listOfMembers.size == 0) {
                        linearlayoutEmpty.visibility = View.VISIBLE
                        rvMembers!!.visibility = View.GONE
                    } else {
                        linearlayoutEmpty.visibility = View.GONE
                        rvMembers!!.visibility = View.VISIBLE
                    }
                }
            }

            override fun onFailure(result: Any?) {
                mAdapter?.removeNullableObject()
                // Unlike the flagged-error path, this dialog always appears, and its cancel action
                // closes the activity.
                AlertsHelper.dialogConnectionError(this@MessageInfoActivity,
                    { finish() }) { listMessageInfo() }
            }
        })
    }
}
