/*
 * Lists the members of one group: the screen reads a group ID from the launching intent, sets up a
 * RecyclerView with a MemberAdapter, and at once asks ServiceClient for that group's members. Each
 * successful response is appended to a list the activity keeps, which the adapter then displays.
 * An empty result swaps the list for an empty-state layout. Connection failures show a dialog
 * whose retry runs the same fetch again.
 */
package net.obtavel.edustaff

import adapter.MemberAdapter
import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import connection.ResponseCallback
import connection.Responses.ResponseMembers
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.SimpleDividerItemDecorationRecyclerView
import helper.AlertsHelper
import models.Member
import utils.getData
import utils.handleServerErrors
import androidx.appcompat.app.AppCompatActivity

class GroupMembersActivity : AppCompatActivity() {

    /**
     * Stays null when the intent has no "group_id" extra, and is then sent as the groupID value
     * unchanged.
     */
    private var groupID: String? = null
    var mAdapter: MemberAdapter? = null
    /**
     * Grows across successful calls of listGroupMembers and is never cleared here, so each success
     * adds to what earlier calls stored.
     */
    var listOfMembers = mutableListOf<Member>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.group_members)
        val data = getData(this@GroupMembersActivity, "data_selected_school_branch_name")
        // The cast throws if the stored value is neither a String nor null.
        supportActionBar?.subtitle = data as String?
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener()
        {
            finish()
        }

        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvMembers)?.layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvMembers).setHasFixedSize(true)

        if (intent.hasExtra("group_id")) {
            groupID = intent.getStringExtra("group_id")
        }

        mAdapter = MemberAdapter(this@GroupMembersActivity)
        findViewById<RecyclerView>(R.id.rvMembers).adapter = mAdapter
        findViewById<RecyclerView>(R.id.rvMembers).addItemDecoration(SimpleDividerItemDecorationRecyclerView(this@GroupMembersActivity, resources, R.drawable.divider_line))

        // The fetch runs only after the adapter is attached, because listGroupMembers works
        // through mAdapter.
        listGroupMembers()

    }

    fun listGroupMembers() {

        mAdapter?.setList(listOfMembers, true)
        val values = ContentValues()

        values.put("groupID", groupID)

        ServiceClient.getGroupMembers(
            values,
            object : ResponseCallback {
                override fun onSuccess(result: Any?) {
                    val response = result as ResponseServer<ResponseMembers>
                    // In the returned pair, first marks the response as an error; when second is
                    // also true, a connection-error dialog with retry is shown as well.
                    val handleErrorServerState = handleServerErrors(this@GroupMembersActivity, response)

                    if (handleErrorServerState.first) {
                        mAdapter?.removeNullableObject()
                        if (handleErrorServerState.second) {
                            // Dismissing this dialog does nothing, whereas the one in onFailure
                            // closes the screen.
                            AlertsHelper.dialogConnectionError(this@GroupMembersActivity, {}, {
                                listGroupMembers()
                            })

                        }

                    } else {
                        // Removes any null entry from the adapter before the fetched members are
                        // added. addAll appends, so entries already in the list are kept.
                        mAdapter?.removeNullableObject()
                        val responseData: ResponseMembers? = response.data

                        // The cast throws when members is null, because null cannot be cast to the
                        // non-null MutableList<Member> type.
                        listOfMembers.addAll(responseData?.members as MutableList<Member>)
                        mAdapter?.setList(listOfMembers)

                        // The size is checked after appending, so the empty layout appears only
                        // when no members have been gathered from any call.
                        when (listOfMembers.size) {
                            0 -> {
                                findViewById<LinearLayout>(R.id.linearlayoutEmpty).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rvMembers).visibility = View.GONE
                            }
                            else -> {
                                findViewById<LinearLayout>(R.id.linearlayoutEmpty).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rvMembers).visibility = View.VISIBLE
                            }
                        }
                    }

                }

                override fun onFailure(result: Any?) {
                    mAdapter?.removeNullableObject()
                    // Dismissing closes the activity. Retrying reruns the whole fetch, including
                    // the setList call with true.
                    AlertsHelper.dialogConnectionError(this@GroupMembersActivity, {
                        finish()
                    }, {
                        listGroupMembers()
                    })
                }

            }
        )
    }

}
