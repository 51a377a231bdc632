/*
 * Receives push messages from Firebase Cloud Messaging, unwraps a JSON "message" payload down to
 * its "aps" object and, while the user is logged in, posts one notification whose tap target
 * depends on the message type, whether the app is in the foreground, and whether the message
 * belongs to the currently selected school branch. Control runs from onMessageReceived to
 * sendNotificationText and ends in NotificationManager.notify. Chat messages also send in-app
 * broadcasts so screens already showing chats can refresh. On API 26 and later the channel named
 * by ANDROID_CHANNEL_ID must exist before these notifications appear, and createChannels creates
 * it.
 */
package service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import async.ForegroundCheckTask

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import models.SchoolBranch

import net.obtavel.edustaff.ChatActivity
import net.obtavel.edustaff.ChatListActivity
import net.obtavel.edustaff.MainActivity
import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R
import net.obtavel.edustaff.SplashScreenActivity

import org.json.JSONObject

import utils.getData
import utils.jsonToList

class MyFirebaseMessagingService : FirebaseMessagingService() {
    internal var builder: NotificationCompat.Builder? = null
    /**
     * Fetched again from the system at the start of each send method and then used to post the
     * finished notification.
     */
    private var mNotificationManager: NotificationManager? = null

    /**
     * Logs the refreshed registration token at error level so it stands out in logcat; a null
     * token is logged as the text "NULL".
     */
    override fun onNewToken(refreshedToken: String?) {
        super.onNewToken(refreshedToken)
        Log.e("NEW_TOKEN", refreshedToken ?: "NULL")
    }

    /**
     * Expects a data map with a "message" key whose value is a JSON string holding an "aps" object
     * with "alert", "type" and, for chats, a nested "message" object. Any parse failure or missing
     * required key lands in the catch, so a malformed push is only printed and shows nothing.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        try {
            remoteMessage!!.data?.apply {
                // The data map becomes a JSON object; getString throws when "message" is absent,
                // which ends handling in the catch below.
                val jsonObj = JSONObject(this)
                val message = jsonObj.getString("message")
                Log.d("Push Notification Date:", Date().toString())
                Log.d("Push Notification Data:", message)

                // The "message" value is itself JSON text, so it is parsed a second time to reach
                // "aps".
                val jsonInnerMsg = JSONObject(message).getJSONObject("aps")

                // Notifications are shown only while some value is stored under "is_logged_in";
                // otherwise the push is logged and dropped.
                if (getData(MyApplication.appContext!!, "is_logged_in") != null) {
                    val alertMsg = jsonInnerMsg.optString("alert")
                    // optString yields an empty string when "type" is missing, so such pushes take
                    // the non-message branches.
                    val type = jsonInnerMsg.optString("type")
                    sendNotificationText(alertMsg, type, jsonInnerMsg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a big-text notification titled with the app name, then picks the tap target. In the
     * background, a same-branch chat opens MainActivity, ChatListActivity and, for a single group,
     * ChatActivity as a back stack. In the foreground, a same-branch chat broadcasts its fields
     * and opens ChatListActivity. Either way, a chat for another branch opens SplashScreenActivity
     * with that branch's id and name. Other types open MainActivity in the background and
     * ChatListActivity in the foreground.
     */
    private fun sendNotificationText(
        alertMsg: String,
        type: String,
        jsonObj: JSONObject
    ) {
        try {
            mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(alertMsg)
            // Asks wearables to show only the background image instead of the full card.
            val extender = NotificationCompat.WearableExtender().setHintShowBackgroundOnly(true)

            val builder = NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setLights(
                    ContextCompat.getColor(MyApplication.appContext!!, R.color.colorPrimary),
                    300,
                    300
                )
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        MyApplication.appContext!!.resources,
                        R.mipmap.ic_launcher
                    )
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .extend(extender)
                .setContentText(alertMsg)

            builder.setColor(ContextCompat.getColor(MyApplication.appContext!!, R.color.colorPrimary))

            // Both constants set high priority for devices before API 26; from API 26 on, the
            // channel's importance decides instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else {
                builder.setPriority(Notification.PRIORITY_HIGH)
            }

            // The task's result is awaited here before the tap target is chosen; an exception, or
            // a null result hitting !!, counts as background.
            val isAppInForeground = try {
                ForegroundCheckTask().execute(applicationContext).get()!!
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            if (!isAppInForeground) {
                val resultIntent = Intent(MyApplication.appContext!!, MainActivity::class.java)
                // addParentStack adds the parent activities declared for MainActivity before it,
                // so Back from the opened screen walks back through them.
                val stackBuilder = TaskStackBuilder.create(MyApplication.appContext!!)
                stackBuilder.addParentStack(MainActivity::class.java)

                stackBuilder.addNextIntent(resultIntent)

                if (type == "message") {
                    // A missing "message" object makes contentObj null, so the next call throws
                    // and the outer catch posts nothing.
                    val contentObj = jsonObj.optJSONObject("message")
                    val notifSchoolBranchId = contentObj.optString("schoolBranchID")
                    // Compared with the branch the user currently has selected; only a match opens
                    // chat screens directly.
                    val selectSchoolBranchId = getData(
                        MyApplication.appContext!!,
                        "data_selected_school_branch_id"
                    ) as String
                    if (notifSchoolBranchId == selectSchoolBranchId) {
                        // An implicit broadcast with no extras, sent in both foreground and
                        // background cases for same-branch chats.
                        sendBroadcast(
                            Intent(
                                "ON_LAST_MESSAGE_CHANGE_FILTER"
                            )
                        )
                        stackBuilder.addNextIntent(
                            Intent(
                                MyApplication.appContext!!,
                                ChatListActivity::class.java
                            )
                        )
                        // Open the chat directly only when the message targets a single group
                        val groups = contentObj.optString("groupsID").split(",")
                        // "12" splits to ["12"] and opens ChatActivity with group_id "12"; "12,15"
                        // gives two entries and stops at the chat list. An empty "groupsID" splits
                        // to [""], size 1, so ChatActivity still opens with an empty group_id.
                        if (groups.size == 1) {
                            stackBuilder.addNextIntent(
                                Intent(
                                    MyApplication.appContext!!,
                                    ChatActivity::class.java
                                ).apply {
                                    this.putExtra("from_notification", true)
                                    this.putExtra("group_id", contentObj.optString("groupsID"))
                                }
                            )
                        }
                        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching
                        // pending intent, so the tap always carries this push's stack and extras.
                        builder.setContentIntent(
                            stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )
                        )
                    } else {
                        // A tap switches to the notification's school branch (stored by the splash
                        // screen) and restarts from the splash screen
                        var selectedSB: SchoolBranch? = null
                        // With no stored branch list, selectedSB stays null and the splash screen
                        // gets the id without a name.
                        val schoolBranchesJson =
                            getData(MyApplication.appContext!!, "data_schoolbranches") as String?
                        if (schoolBranchesJson != null) {
                            val schoolBranches = jsonToList(schoolBranchesJson, SchoolBranch::class.java)
                            val matchingBranches = schoolBranches
                                .filter { it.id == notifSchoolBranchId }
                            // Only exactly one matching id supplies a name; zero or duplicate
                            // matches leave the name null.
                            if (matchingBranches.count() == 1) {
                                selectedSB = matchingBranches[0]
                            }
                        }
                        val notifIntent = Intent(this, SplashScreenActivity::class.java)
                        notifIntent.putExtra(
                            "data_selected_school_branch_id",
                            notifSchoolBranchId
                        )
                        notifIntent.putExtra(
                            "data_selected_school_branch_name",
                            selectedSB?.name
                        )
                        notifIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        // A plain activity pending intent, so no back stack is built for the
                        // splash screen.
                        val resultPendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            notifIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                        builder.setContentIntent(resultPendingIntent)
                    }
                } else {
                    // Non-chat types in the background open the MainActivity stack built above.
                    builder.setContentIntent(
                        stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    )
                }
            } else {
                // In the foreground the chosen branch's last expression becomes resultIntent,
                // which one pending intent below wraps.
                val resultIntent = if (type == "message") {
                    val contentObj = jsonObj.optJSONObject("message")
                    val notifSchoolBranchId = contentObj.optString("schoolBranchID")
                    val selectSchoolBranchId = getData(
                        MyApplication.appContext!!,
                        "data_selected_school_branch_id"
                    ) as String
                    if (notifSchoolBranchId == selectSchoolBranchId) {
                        sendBroadcast(
                            Intent(
                                "ON_LAST_MESSAGE_CHANGE_FILTER"
                            )
                        )

                        // Carries the chat fields to this app's receivers; "userID" from the
                        // payload travels under the key "teacherID", and missing fields arrive as
                        // empty strings.
                        sendBroadcast(
                            Intent(
                                "ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER"
                            ).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                // Only this app's receivers get the message.
                                setPackage(packageName)
                                putExtra("message", contentObj.optString("message"))
                                putExtra("teacherID", contentObj.optString("userID"))
                                putExtra("fullName", contentObj.optString("fullName"))
                                putExtra("attachment", contentObj.optString("attachment"))
                                putExtra("groupsID", contentObj.optString("groupsID"))
                                putExtra("messageID", contentObj.optString("messageID"))
                            }
                        )
                        // CLEAR_TOP brings an existing ChatListActivity forward and closes the
                        // activities above it instead of stacking a new copy.
                        Intent(MyApplication.appContext!!, ChatListActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    } else {
                        // A tap switches to the notification's school branch (stored by the splash
                        // screen) and restarts from the splash screen
                        var selectedSB: SchoolBranch? = null
                        val schoolBranchesJson =
                            getData(MyApplication.appContext!!, "data_schoolbranches") as String?
                        if (schoolBranchesJson != null) {
                            val schoolBranches = jsonToList(schoolBranchesJson, SchoolBranch::class.java)
                            val matchingBranches = schoolBranches
                                .filter { it.id == notifSchoolBranchId }
                            if (matchingBranches.count() == 1) {
                                selectedSB = matchingBranches[0]
                            }
                        }
                        // Same branch-switch target as the background case, built inline.
                        Intent(this, SplashScreenActivity::class.java).apply {
                            putExtra(
                                "data_selected_school_branch_id",
                                notifSchoolBranchId
                            )
                            putExtra(
                                "data_selected_school_branch_name",
                                selectedSB?.name
                            )
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    }
                } else {
                    // Non-chat types in the foreground open the chat list rather than
                    // MainActivity.
                    Intent(MyApplication.appContext!!, ChatListActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                }
                val resultPendingIntent =
                    PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                builder.setContentIntent(resultPendingIntent)
            }
            // The fixed id 0 makes every new notification replace the one before it, so only the
            // latest push stays visible.
            mNotificationManager?.notify(0, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Downloads the image on the calling thread through getBitmapfromUrl and uses it as both large
     * icon and big picture, with the alert text as title. A failed download yields null, and the
     * notification is built without the image.
     */
    private fun sendNotificationImage(alertMsg: String, imageLink: String) {
        try {
            mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val bitmap = getBitmapfromUrl(imageLink)

            val builder = NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(alertMsg)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setLights(
                    ContextCompat.getColor(MyApplication.appContext!!, R.color.colorPrimary),
                    300,
                    300
                )
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setAutoCancel(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(MyApplication.appContext!!, R.color.colorPrimary))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            } else {
                builder.setPriority(Notification.PRIORITY_HIGH)
            }

            val isAppInForeground = try {
                ForegroundCheckTask().execute(applicationContext).get()!!
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            // In the foreground the tap intent names no activity; in the background it opens
            // SplashScreenActivity.
            var resultIntent: Intent? = null
            if (isAppInForeground) {
                resultIntent = Intent()
                resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            } else {
                resultIntent = Intent(this, SplashScreenActivity::class.java)
                resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            val resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(resultPendingIntent)

            mNotificationManager!!.notify(0, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays the device's default notification sound once; any failure to resolve or play it is
     * only printed.
     */
    private fun playNotificationTone() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(applicationContext, notification)
            ringtone.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Makes a blocking HTTP request on the caller's thread and decodes the response body. An
     * invalid URL or an I/O error returns null, and decodeStream also returns null for data it
     * cannot decode.
     */
    fun getBitmapfromUrl(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            return BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Looked up from the application context on every access rather than held in a field.
     */
    private val manager: NotificationManager
        get() = MyApplication.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creates the high-importance "Messages" channel with lights, vibration, a red light and
     * private lock-screen visibility. Calling it again for an existing channel is allowed; the
     * platform then keeps the settings the user has already chosen.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createChannels() {
        val androidChannel = NotificationChannel(
            ANDROID_CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        )
        androidChannel.enableLights(true)
        androidChannel.enableVibration(true)
        androidChannel.lightColor = Color.RED
        androidChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(androidChannel)
    }

    companion object {
        /**
         * Shared by both builders and createChannels; changing it would send notifications to a
         * channel that does not exist on API 26+ devices until createChannels runs with the new
         * id.
         */
        val ANDROID_CHANNEL_ID = "net.obtavel.edustaff.ANDROID"
        private val TAG = "MyFirebaseMsgService"
    }
}
