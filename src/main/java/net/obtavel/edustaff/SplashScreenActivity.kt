/*
 * Picks the first screen at launch and hands it the data it needs. onCreate applies the language,
 * copies a branch choice from a launching notification, defaults the language to "en", creates
 * notification channels, then makes sure pushId is set, from stored data or from Firebase, before
 * callStartScreen runs. callStartScreen branches on a stored login flag: a logged-in user gets the
 * init call, whose user, class, branch and message data are stored before MainActivity opens;
 * anyone else gets the school list, filtered and passed to LoginActivity. A failed or retryable
 * response shows a connection dialog whose restart action relaunches this activity in a cleared
 * task.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import connection.ResponseCallback
import connection.Responses.ResponseInit
import connection.Responses.ResponseServer
import connection.Responses.ResponsesSchools
import connection.ServiceClient

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_splashscreen.*

import service.MyFirebaseMessagingService

import helper.AlertsHelper

import utils.changeLanglayout
import utils.getData
import utils.handleServerErrors
import utils.listToJsonString
import utils.setData

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Token sent as "pushID" in the init call; it comes from the stored "push_id" value or from
     * the Firebase instance ID result.
     */
    private var pushId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so whatever it changes is in place before the layout is
        // inflated.
        changeLanglayout(this)
        setContentView(R.layout.activity_splashscreen)

        setupCopyrightAndHyperlink()

        // A tapped notification of another school branch selects that branch before the start.
        if (intent.hasExtra("data_selected_school_branch_id")) {
            setData(this, "data_selected_school_branch_id", intent.getStringExtra("data_selected_school_branch_id"))
            setData(this, "data_selected_school_branch_name", intent.getStringExtra("data_selected_school_branch_name"))
        }

        // A missing or empty stored language becomes "en"; any non-empty value is kept.
        val language = getData(this, "default_language") as String?
        if (language == null || language.isEmpty()) {
            setData(this, "default_language", "en")
        }

        // Notification channels exist only from API 26, so earlier versions skip creating them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyFirebaseMessagingService().createChannels()
        }
        // With a token from an earlier launch the start goes ahead at once; otherwise
        // callStartScreen is reached only from the Firebase success listener below.
        pushId = getData(this, "push_id") as String?
        if (pushId != null && pushId!!.isNotEmpty()) {
            callStartScreen()
        } else {
            // This overload ties the listener to the activity, so it is removed if the activity
            // stops before the token arrives.
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(
                    this
                ) { instanceIdResult ->
                    pushId = instanceIdResult.token
                    pushId!!
                    Log.e("newToken", "push token received")
                    // Stored so that later launches take the fast path above and skip the Firebase
                    // request.
                    setData(this@SplashScreenActivity, "push_id", pushId)
                    callStartScreen()
                }
        }
    }

    private fun setupCopyrightAndHyperlink() {
        copyright.movementMethod = LinkMovementMethod.getInstance()
        copyright.setLinkTextColor(Color.parseColor("#0071a9"))

        // The first five characters of the layout text are used as a format string filled with the
        // current year, and the rest is appended unchanged so its spans survive; the text must
        // have at least five characters or subSequence throws.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        copyright.setText(
            SpannableStringBuilder().append(String.format(copyright.text.subSequence(0, 5).toString(), year))
                .append(copyright.text.subSequence(5, copyright.text.length)), TextView.BufferType.SPANNABLE
        )
    }

    private fun callStartScreen() {
        // The branch depends only on whether any value is stored under "is_logged_in", not on what
        // that value is.
        if (getData(this, "is_logged_in") != null) {
            val params = ContentValues()
            params.put("pushID", pushId)


            ServiceClient.userInitializeCall(params, object : ResponseCallback {
                override fun onSuccess(response: Any?) {
                    response as ResponseServer<ResponseInit>

                    // When hasError is true, nothing is stored and the splash stays; a status not
                    // handled there (retry) offers the same dialog as a failed connection.
                    val (hasError, retry) = this@SplashScreenActivity.handleServerErrors(response)
                    if (retry) onFailure(response)
                    if (!hasError) {
                        // If user is missing, toJSON() is skipped and toString() on the null gives
                        // the string "null"; the list fields below store null instead.
                        setData(
                            this@SplashScreenActivity,
                            "data_user",
                            response.data?.user?.toJSON().toString()
                        )
                        setData(
                            this@SplashScreenActivity,
                            "data_social_media",
                            response.data?.socialMedia?.listToJsonString()
                        )
                        setData(
                            this@SplashScreenActivity,
                            "data_classes",
                            response.data?.classes?.listToJsonString()
                        )
                        setData(
                            this@SplashScreenActivity,
                            "data_schoolbranches",
                            response.data?.user?.schoolBranches?.listToJsonString()
                        )
                        setData(
                            this@SplashScreenActivity,
                            "data_has_new_messages",
                            response.data?.hasNewMessages
                        )

                        val i = Intent(this@SplashScreenActivity, MainActivity::class.java)
                        // Clearing the task removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(i)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    }
                }

                override fun onFailure(response: Any?) {
                    // The first action closes the splash; the second starts a fresh copy in a new
                    // task, which repeats the whole start sequence, token check included.
                    AlertsHelper.dialogConnectionError(this@SplashScreenActivity, {
                        finish()
                    }) {
                        val i = Intent(this@SplashScreenActivity, SplashScreenActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(i)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    }
                }
            })
        } else {
            // Not logged in: the school list is fetched and handed to the login screen.
            ServiceClient.getAllSchools(object : ResponseCallback {
                override fun onSuccess(response: Any?) {
                    response as ResponseServer<ResponsesSchools>
                    val (hasError, retry) = this@SplashScreenActivity.handleServerErrors(response)
                    if (retry) onFailure(response)
                    if (!hasError) {
                        // Only schools with both a name and an endpoint are offered at login
                        val schoolDataJson = Gson().toJson(
                            response.data?.schools?.filter {
                                // For example, schools [A with name and endpoint, B with a blank
                                // endpoint] serialise as [A] only; a null list makes Gson write
                                // "null".
                                !it.name.isNullOrBlank() && !it.endpoint.isNullOrBlank()
                            }
                        )

                        val i = Intent(this@SplashScreenActivity, LoginActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // The filtered schools travel as a JSON string under "arg_schools".
                        i.putExtra("arg_schools", schoolDataJson)

                        startActivity(i)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    }
                }
                override fun onFailure(response: Any?) {
                    AlertsHelper.dialogConnectionError(this@SplashScreenActivity, {
                        finish()
                    }) {
                        val i = Intent(this@SplashScreenActivity, SplashScreenActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(i)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    }
                }
            })
        }
    }
}
