/*
 * Runs a group chat screen: it works out which group or groups it serves from the launching
 * intent, loads message history in pages from ServiceClient, sends text or a single file
 * attachment, and lets users copy, delete or inspect one selected message. Shared state ties it
 * together: listOfMessages is the list that every load, send, receive and delete edits before
 * handing it to ChatAdapter, and groupsId is the key for every server call. Older pages are
 * fetched when the user scrolls to the top, using firstMessageId as a cursor. Two receivers
 * registered at the end of onCreate and removed in onDestroy bring in filter changes and pushed
 * messages while the screen is open.
 */
package net.obtavel.edustaff

import adapter.ChatAdapter
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.nbsp.materialfilepicker.MaterialFilePicker
import connection.ResponseCallback
import connection.Responses.ResponseMessages
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import helper.AlertsHelper
import helper.DbSqlHelper
import java.io.File
import kotlinx.android.synthetic.main.activity_chat.*
import models.Group
import models.Message
import models.User
import org.json.JSONObject
import permission.PermissionCallback
import permission.PermissionUtil
import utils.decodeString
import utils.encodeString
import utils.extractText
import utils.getData
import utils.getExtension
import utils.handleServerErrors
import utils.hideKeyboard
import utils.jsonToList
import utils.playNotificationTone

class ChatActivity : AppCompatActivity() {
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null
    /**
     * Set only when the chat is a single group whose type is "teachers"; passed to ChatAdapter at
     * creation.
     */
    private var enableActionMenu = false
    /**
     * Path of the file picked for sending; non-null means the send button sends an attachment
     * instead of the typed text.
     */
    var filePathStr: String? = null
    private var groupsId: String? = null
    /**
     * Parsed from the server's hasNext string; while false, scrolling to the top loads nothing
     * more.
     */
    var hasNextPage = false
    /**
     * Guard that stops the scroll listener from starting a second page load while one is running.
     */
    var isGettingMessages = false
    /**
     * True only for one group (a one-item list, an object_group extra or a notification launch);
     * paging, the first load and live incoming messages all require it.
     */
    private var isOneGroup = false
    private var listName: String? = null
    var mAdapter: ChatAdapter? = null
    var progressDialog: DelayedProgressDialog? = null
    var userObj: User? = null
    private val REQUEST_BROWSE_FILE = 1111
    /**
     * Ordered oldest first; older pages are put in at the front and new messages are appended at
     * the end.
     */
    var listOfMessages: MutableList<Message?> = arrayListOf()
    /**
     * Id of the oldest loaded message, sent as the paging cursor; "0" before the first page
     * arrives.
     */
    var firstMessageId: String = "0"
    var lastMessageId: String = "0"
    /**
     * Lets the scroll listener skip its first state change, so that change never triggers a page
     * load.
     */
    private var isFirstTime = true
    private var REQUEST_INFO_DELETE = 1099
    /**
     * Reacts to a filter change sent elsewhere in the app by renaming the toolbar and swapping the
     * target groups.
     */
    private val onBroadcastChanged: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ON_BROADCAST_CHANGE_FILTER") {
                listName = intent.getStringExtra("list_name")
                supportActionBar!!.title = listName
                val groupsJson = intent.getStringExtra("groups")
                val list = if (groupsJson != null) jsonToList(groupsJson, Group::class.java) else null
                // joinToString uses its default ", " separator, so groups with ids 3 and 7 become
                // "3, 7".
                groupsId = list?.joinToString {
                    it.id as CharSequence
                }
            }
        }
    }

    /**
     * Appends a pushed message to the open chat, but only when this screen shows a single group.
     */
    private val onMessageReceivedNotificationSuccess: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Besides the group filter below, singleOrNull must find exactly one entry equal to
            // groupsId; with groupsId 5, "5,8" passes while "8,9" and "5,5" do not.
            if (intent?.action == "ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER" && isOneGroup) {
                val memberId = intent.getStringExtra("teacherID")
                val messageText = intent.getStringExtra("message")
                val fullName = intent.getStringExtra("fullName")
                val attachment = intent.getStringExtra("attachment")
                val groupIds = intent.getStringExtra("groupsID")
                val messageId = intent.getStringExtra("messageID")
                // Only show the message when it was sent to the group of this chat
                if (groupIds?.split(",")?.singleOrNull {
                    it == groupsId
                }.isNullOrEmpty().not()) {
                    val message = Message()
                    message.text = messageText?.trim()
                    message.memberPhoto = ""
                    message.memberName = fullName
                    message.memberId = memberId
                    message.attachment = attachment
                    message.read = "1"
                    // Local time in whole seconds as a string; 1700000000123 ms becomes
                    // "1700000000".
                    message.created = (System.currentTimeMillis() / 1000L).toString()
                    message.id = messageId
                    listOfMessages.add(message)
                    mAdapter?.setList(listOfMessages)
                    // Scrolls to the item count, one past the last index, so the list ends at the
                    // newest message.
                    rvChat?.smoothScrollToPosition(mAdapter!!.itemCount)
                    linearlayoutEmpty.visibility = View.GONE
                    rvChat.visibility = View.VISIBLE
                    playNotificationTone()
                    if (isOneGroup) {
                        // Tells the server this pushed message has been seen, for the same group
                        // ids it arrived with.
                        updateReadMessage(message, groupIds)
                    }
                }
            }
        }
    }

    /**
     * Works out the target group(s) from the intent, wires the input controls and list, starts the
     * first page load for a single group, and only then registers both receivers.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""
        supportActionBar?.subtitle = getData(this, "data_selected_school_branch_name") as String?
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // The logged-in user comes from stored JSON; sendMessage uses it to set the name and id of
        // the sender's own messages.
        userObj = Gson().fromJson(getData(MyApplication.appContext!!, "data_user") as String?, User::class.java)
        if (intent.hasExtra("chat_from_groups")) {
            if (intent.getBooleanExtra("chat_from_groups", false)) {
                val groupsJson = intent.getStringExtra("objects_list")
                val list = if (groupsJson != null) jsonToList(groupsJson, Group::class.java) else null
                // An explicit list name wins; otherwise the title joins group names, so "A" and
                // "B" give "A , B " because each name carries a trailing space before the ", "
                // separator.
                val title = if (intent.hasExtra("list_name")) {
                    val extraListName = intent.getStringExtra("list_name")
                    listName = extraListName
                    extraListName!!
                } else list?.joinToString {
                    it.name + " "
                }!!
                groupsId = list?.joinToString {
                    it.id as CharSequence
                }
                // Only a one-item list counts as a single group; two or more groups act as a
                // broadcast, with no paging and no live messages.
                if (list != null && list.size == 1) {
                    isOneGroup = true
                    if (list[0].type == "teachers") {
                        enableActionMenu = true
                    }
                }
                supportActionBar!!.title = title
            } else {
                // A single group passed as JSON; its id is used as groupsId directly.
                val group = Gson().fromJson(intent.getStringExtra("object_group"), Group::class.java)
                groupsId = group.id
                supportActionBar!!.title = group.name
                isOneGroup = true
                if (group.type == "teachers") {
                    enableActionMenu = true
                }
            }
        } else {
            // Launched from a notification only the group id is known, so the title waits for
            // listMessages to fill it from the response.
            if (intent.hasExtra("from_notification")) {
                supportActionBar!!.title = getString(R.string.please_wait)
                groupsId = intent.getStringExtra("group_id")
                isOneGroup = true
            }
        }
        ivAttachment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Storage permissions are checked at runtime from API 23; older versions open the
                // picker straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtil.checkGroup(this@ChatActivity, object : PermissionCallback {
                        override fun onPermissionGranted() {
                            openFileBrowser()
                        }

                        override fun onPermissionDenied() {
                            val title: String = getString(R.string.permission_denied)
                            val message: String = getString(R.string.grant_permission_settings)
                            val positiveButton: String = getString(R.string.settings)
                            val negativeButton: String = getString(R.string.exit)
                            val permissionDialog = AlertsHelper.showAlertDialogWithResponse(this@ChatActivity, false, title, message, positiveButton, negativeButton,
                                    DialogInterface.OnClickListener { dialog, which ->
                                        val intent = Intent()
                                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                        intent.data = Uri.fromParts("package", this@ChatActivity.packageName, null)
                                        this@ChatActivity.startActivity(intent)
                                    },
                                    DialogInterface.OnClickListener { dialog, which ->
                                        AlertsHelper.showToast(this@ChatActivity, this@ChatActivity.getString(R.string.cancel))
                                    })
                            permissionDialog?.show()
                        }
                    }, arrayOf(
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"))
                } else {
                    openFileBrowser()
                }
            }
        })
        // Clearing filePathStr makes the send button fall back to sending text.
        removeAttachment.setOnClickListener {
            filePathStr = null
            txtAttachmentFileName.text = ""
            layoutAttachment.visibility = View.GONE
        }
        // With no attachment, empty text shakes the input field and sends nothing; with an
        // attachment the typed text is ignored and the literal "Attachment" is sent instead.
        ivSendChat.setOnClickListener {
            if (filePathStr == null) {
                if (editChatText.extractText().isNotEmpty()) {
                    sendMessage(editChatText.extractText(), groupsId!!, filePathStr)
                } else {
                    val loadAnimation: Animation = AnimationUtils.loadAnimation(MyApplication.appContext, R.anim.edittext_shake)
                    editChatText.startAnimation(loadAnimation)
                }
            } else {
                sendMessage("Attachment", groupsId!!, filePathStr)
            }
        }
        rvChat?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        rvChat?.layoutManager = layoutManager
        mAdapter = ChatAdapter(this, enableActionMenu)
        mAdapter?.setList(arrayListOf())
        rvChat?.adapter = mAdapter
        // Paging fires on scroll state changes, not on every scroll offset.
        rvChat?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            // Loads an older page only when no load is running, the server reported more pages,
            // this is not the first callback, the chat is a single group, and the top item is
            // fully visible.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (!isGettingMessages) {
                    if (hasNextPage) {
                        if (!isFirstTime) {
                            if (isOneGroup) {
                                val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                                if (firstVisibleItemPosition == 0)
                                    listMessages(true)
                            }
                        }
                    }
                }
                // Cleared on every callback, even one that loads nothing.
                isFirstTime = false
            }
        })

        mAdapter?.setOnLongClickActionListener {
            enableActionMode()
        }

        actionModeCallback = ActionModeCallback()
        // Broadcast chats with several groups never load history here.
        if (isOneGroup) {
            listMessages()
        }
        // Not exported, so only broadcasts from this app reach these receivers.
        ContextCompat.registerReceiver(this, onBroadcastChanged, IntentFilter("ON_BROADCAST_CHANGE_FILTER"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, onMessageReceivedNotificationSuccess, IntentFilter("ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Starts contextual action mode once; later long clicks reuse the open mode until
     * onDestroyActionMode clears it.
     */
    private fun enableActionMode() {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback!!)
        }
    }

    /**
     * Unregisters both receivers registered in onCreate, so they stop touching views of a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onMessageReceivedNotificationSuccess)
        unregisterReceiver(onBroadcastChanged)
    }

    /**
     * Repeats the group-list parsing from onCreate so the menu can tell one group from many.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        val membersItem = menu?.findItem(R.id.action_members)
        val infoItem = menu?.findItem(R.id.action_info)

        if (intent.hasExtra("chat_from_groups")) {
            if (intent.getBooleanExtra("chat_from_groups", false)) {
                val groupsJson = intent.getStringExtra("objects_list")
                val list = groupsJson?.let { jsonToList(it, Group::class.java) }
                // Members shows only for exactly one group and info only for more than one; with
                // one group both checks agree, so the two items never show together.
                membersItem?.isVisible = list != null && list.size == 1
                infoItem?.isVisible = list!!.size > 1
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Info looks up the broadcast list saved under listName for the selected school branch and
     * opens its details; a RESULT_OK return finishes this screen in onActivityResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                if (listName != null) {
                    val dbSqlHelper = DbSqlHelper(this)
                    val broadcastByName = dbSqlHelper.getBroadcastByName(listName!!, null, (getData(this, "data_selected_school_branch_id") as String?)!!)
                    val intent = Intent(this, BroadcastInfoActivity::class.java)
                    intent.putExtra("broadcast_id", broadcastByName?.id)
                    startActivityForResult(intent, REQUEST_INFO_DELETE)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
            R.id.action_members -> {
                val intent = Intent(this, GroupMembersActivity::class.java)
                intent.putExtra("group_id", groupsId)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            else -> return false
        }
        return true
    }


    /**
     * Results come back to onActivityResult under REQUEST_BROWSE_FILE as the "result_file_path"
     * extra.
     */
    fun openFileBrowser() {
        MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(REQUEST_BROWSE_FILE)
                .withFilterDirectories(true)
                .withHiddenFiles(false)
                .start()
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BROWSE_FILE) {
                filePathStr = data?.getStringExtra("result_file_path")
                val extension = getExtension(filePathStr)
                // A file with no usable extension is dropped and an alert is shown; otherwise its
                // name appears in the attachment bar.
                if (extension.isNullOrEmpty().not()) {
                    txtAttachmentFileName.text = File(filePathStr).name
                    layoutAttachment.visibility = View.VISIBLE
                } else {
                    filePathStr = null
                    editChatText.hideKeyboard()
                    AlertsHelper.showAlert(
                            this,
                            getString(R.string.ok),
                            getString(R.string.file_extension_not_allowed))
                }
            } else if (requestCode == REQUEST_INFO_DELETE) {
                // The info screen returned OK, so the chat is closed.
                finish()
            }
        }
    }

    /**
     * Fetches the page of messages older than firstMessageId and puts it at the front of
     * listOfMessages; isLoadingMore stops the jump to the bottom so the reader keeps their place.
     */
    private fun listMessages(isLoadingMore: Boolean = false) {
        isGettingMessages = true
        mAdapter?.setList(listOfMessages, true)
        val values = ContentValues()
        values.put("groupID", groupsId)
        // The server key is lastMessageID, but the value is the oldest loaded id, which is what
        // moves the cursor back page by page.
        values.put("lastMessageID", firstMessageId)
        ServiceClient.getGroupMessages(values, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                val responseServer = result as ResponseServer<ResponseMessages>
                val pair = this@ChatActivity.handleServerErrors(responseServer)
                // A true first value is handled as a failed response; the second value decides
                // whether a retry dialog appears, and its retry reloads without the loading-more
                // flag.
                if (pair.first) {
                    mAdapter?.removeNullableObject()
                    if (pair.second) {
                        AlertsHelper.dialogConnectionError(this@ChatActivity, {

                        }, {
                            listMessages()
                        })
                    }
                } else {
                    // Removes a null entry from the list before the new page is merged in.
                    listOfMessages.remove(null)
                    mAdapter?.removeNullableObject()
                    // String.toBoolean is true only for "true" in any letter case; anything else
                    // ends paging.
                    hasNextPage = responseServer.data?.hasNext?.toBoolean()!!
                    // Each message is put at index 0 in turn, so a response [c, b, a] ends up as
                    // [a, b, c, ...older list].
                    responseServer.data?.messages!!.forEach {
                        listOfMessages.add(0, it)
                    }
                    // The toolbar title comes from the server on every page, which also fills the
                    // placeholder title of a notification launch.
                    supportActionBar!!.title = responseServer.data?.groupName
                    if (responseServer.data?.groupType == "teachers") {
                        mAdapter?.setActionMenu(true)
                    }
                    mAdapter?.setList(listOfMessages)
                    if (listOfMessages.size == 0) {
                        linearlayoutEmpty.visibility = View.VISIBLE
                        rvChat.visibility = View.GONE
                    } else {
                        // The new front item becomes the cursor for the next older page.
                        firstMessageId = listOfMessages[0]?.id!!
                        linearlayoutEmpty.visibility = View.GONE
                        rvChat.visibility = View.VISIBLE
                        // Only a first load or a reload jumps to the newest message; lastMessageId
                        // is taken from the list end at that point.
                        if (!isLoadingMore) {
                            lastMessageId = listOfMessages.last()?.id!!
                            rvChat?.smoothScrollToPosition(mAdapter!!.itemCount)
                        }
                    }
                }
                // Cleared on both success paths so the scroll listener can page again; on failure
                // it is cleared only by the retry action.
                isGettingMessages = false
            }

            // Cancel closes the screen; retry clears the guard and reloads from firstMessageId.
            override fun onFailure(result: Any?) {
                mAdapter?.removeNullableObject()
                AlertsHelper.dialogConnectionError(
                        this@ChatActivity,
                        {
                            this@ChatActivity.finish()
                        },
                        {
                            isGettingMessages = false
                            listMessages()
                        })
            }
        })
    }

    /**
     * Shows a progress dialog, uploads the encoded text and optional file, then either maps a
     * server error to an alert or appends the sent message locally and clears the inputs.
     */
    fun sendMessage(text: String, groupIDs: String, attachmentPath: String?) {
        editChatText.hideKeyboard()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.sending_message))
        progressDialog = DelayedProgressDialog()
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, "ChatActivity")
        val values = ContentValues()
        values.put("groupID", groupIDs)
        // Text is encoded before upload; the local copy below is encoded the same way, and the
        // copy action decodes it.
        values.put("message", encodeString(text))

        ServiceClient.addMessageCall(values, attachmentPath, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                val responseServer = result as ResponseServer<Any>
                val pair = this@ChatActivity.handleServerErrors(responseServer)
                // Same pair as in listMessages: first marks a failure, second whether to show a
                // dialog for it.
                if (pair.first) {
                    if (pair.second) {
                        // Status codes 1002 to 1007 (1006 has no branch) each get their own alert
                        // with no retry; any other code gets the retry dialog.
                        if (responseServer.statusCode == 1002) {
                            AlertsHelper.showAlert(
                                    this@ChatActivity,
                                    this@ChatActivity.getString(R.string.ok),
                                    this@ChatActivity.getString(R.string.file_size_error))
                        } else if (responseServer.statusCode == 1003) {
                            AlertsHelper.showAlert(
                                    this@ChatActivity,
                                    this@ChatActivity.getString(R.string.ok),
                                    this@ChatActivity.getString(R.string.file_zero_length))
                        } else if (responseServer.statusCode == 1004) {
                            AlertsHelper.showAlert(
                                    this@ChatActivity,
                                    this@ChatActivity.getString(R.string.ok),
                                    this@ChatActivity.getString(R.string.file_extension_not_allowed))
                        } else if (responseServer.statusCode == 1005) {
                            AlertsHelper.showAlert(
                                    this@ChatActivity,
                                    this@ChatActivity.getString(R.string.ok),
                                    this@ChatActivity.getString(R.string.error_while_uploading))
                        } else if (responseServer.statusCode == 1007) {
                            AlertsHelper.showAlert(
                                    this@ChatActivity,
                                    this@ChatActivity.getString(R.string.ok),
                                    this@ChatActivity.getString(R.string.error_groups_broadcastlist_not_exist))
                        } else {
                            AlertsHelper.dialogConnectionError(this@ChatActivity, {}, {
                                sendMessage(text, groupIDs, attachmentPath)
                            })
                        }
                    }
                } else {
                    // The response data is converted back to JSON so the new message id and the
                    // stored attachment name can be read with optString.
                    val jsonObject = JSONObject(Gson().toJson(responseServer.data, LinkedHashMap::class.java))
                    val message = Message()
                    message.text = encodeString(text)
                    message.memberPhoto = ""
                    message.memberName = "${userObj?.firstName} ${userObj?.lastName}"
                    message.memberId = userObj?.id
                    message.read = "1"
                    message.created = (System.currentTimeMillis() / 1000L).toString()
                    message.id = jsonObject.optString("messageID")
                    // The attachment bar is cleared only after a successful upload, so a failed
                    // send keeps the file ready for retry.
                    if (attachmentPath != null) {
                        message.attachment = jsonObject.optString("attachment")
                        filePathStr = null
                        txtAttachmentFileName.text = ""
                        layoutAttachment.visibility = View.GONE
                    }
                    listOfMessages.add(message)
                    mAdapter?.setList(listOfMessages)
                    rvChat?.smoothScrollToPosition(mAdapter!!.itemCount)
                    linearlayoutEmpty.visibility = View.GONE
                    rvChat.visibility = View.VISIBLE
                    editChatText?.setText("")
                    AlertsHelper.showToast(this@ChatActivity, getString(R.string.successfully_sent))
                    // Tells other screens that this chat's latest message has changed.
                    val intent = Intent("ON_LAST_MESSAGE_CHANGE_FILTER")
                    this@ChatActivity.sendBroadcast(intent)
                }
            }

            // Retry resends the same text, groups and attachment path.
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(this@ChatActivity, {

                }, {
                    sendMessage(text, groupIDs, attachmentPath)
                })
            }
        })
    }

    /**
     * Messages with id "0" are skipped and never reach the server.
     */
    fun deleteMessage(messageObject: Message?) {
        if (messageObject?.id != "0") {
            val bundle = Bundle()
            bundle.putString("dialog_message", getString(R.string.please_wait))
            progressDialog = DelayedProgressDialog()
            progressDialog?.arguments = bundle
            progressDialog?.show(supportFragmentManager, "ChatActivity")
            val values = ContentValues()
            values.put("messageID", messageObject?.id)
            ServiceClient.deleteMessage(values, object : ResponseCallback {
                override fun onSuccess(result: Any?) {
                    progressDialog?.cancel()
                    val responseServer = result as ResponseServer<Any>
                    val pair = this@ChatActivity.handleServerErrors(responseServer)
                    if (!pair.first) {
                        AlertsHelper.showToast(this@ChatActivity, getString(R.string.successfully_deleted))
                        // The new list is built from the adapter's own list minus the deleted
                        // message and then replaces listOfMessages.
                        val list = mAdapter?.getList()?.toMutableList()
                        list?.remove(messageObject)
                        listOfMessages = list!!
                        mAdapter?.setList(listOfMessages)
                        if (listOfMessages.size == 0) {
                            linearlayoutEmpty.visibility = View.VISIBLE
                            rvChat.visibility = View.GONE
                        } else {
                            linearlayoutEmpty.visibility = View.GONE
                            rvChat.visibility = View.VISIBLE
                        }
                        val intent = Intent("ON_LAST_MESSAGE_CHANGE_FILTER")
                        this@ChatActivity.sendBroadcast(intent)
                    }
                }

                override fun onFailure(result: Any?) {
                    progressDialog?.cancel()
                    AlertsHelper.dialogConnectionError(this@ChatActivity, {

                    }, {
                        deleteMessage(messageObject)
                    })
                }
            })
        }
    }

    /**
     * Marks one message as read for the given groups; server errors go to handleServerErrors and
     * only network failures offer a retry.
     */
    fun updateReadMessage(messageObject: Message?, groupId: String?) {
        if (messageObject?.id != "0") {
            val values = ContentValues()
            values.put("messageID", messageObject?.id)
            values.put("groupID", groupId)
            ServiceClient.updateReadMessage(values, object : ResponseCallback {
                override fun onSuccess(result: Any?) {
                    val responseServer = result as ResponseServer<Any>
                    this@ChatActivity.handleServerErrors(responseServer)
                }

                override fun onFailure(result: Any?) {
                    AlertsHelper.dialogConnectionError(this@ChatActivity, {

                    }, {
                        updateReadMessage(messageObject, groupId)
                    })
                }
            })
        }
    }

    /**
     * Contextual menu for a long-pressed message; copy and info close the mode at once, and delete
     * closes it from either dialog button.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.menu_chat_action_mode, menu)
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // singleOrNull is null unless exactly one message is selected, so copy, delete and info
            // then do nothing.
            val selectedMessage: Message? = listOfMessages.singleOrNull {
                it?.selected!!
            }
            return when (menuItem.itemId) {
                R.id.action_copy -> {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The stored text is encoded, so it is decoded before going to the clipboard;
                    // the toast shows even if nothing was copied.
                    selectedMessage?.text?.decodeString()?.let { text ->
                        val clip: ClipData = ClipData.newPlainText("text", text)
                        clipboard.setPrimaryClip(clip)
                    }
                    AlertsHelper.showToast(
                            this@ChatActivity,
                            getString(R.string.text_copied))
                    actionMode.finish()
                    true
                }
                R.id.action_delete -> {
                    selectedMessage?.let {
                        // Confirm runs deleteMessage; both buttons close the action mode.
                        AlertsHelper.dialogWithCancel(
                                this@ChatActivity,
                                getString(R.string.delete_message),
                                getString(R.string.are_u_sure_delete_message), {
                            actionMode.finish()
                        }, {
                            deleteMessage(it)
                            actionMode.finish()
                        })
                    }
                    true
                }
                R.id.action_info -> {
                    selectedMessage?.let {
                        val intent = Intent(this@ChatActivity, MessageInfoActivity::class.java)
                        intent.putExtra("message_id", it.id)
                        this@ChatActivity.startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    actionMode.finish()
                    true
                }
                else -> false
            }
        }

        /**
         * Clears actionMode so the next long click starts a new mode, and unselects every message.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            listOfMessages.forEach { message ->
                message?.selected = false
                mAdapter?.notifyDataSetChanged()
            }
        }

        /**
         * Returns false because the menu needs no change after creation.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

    }

}
