/*
 * Shows a settings menu whose entries close it, open SettingsActivity or sign out after a
 * confirmation dialog. Sign-out goes through logOut, which shows a progress dialog and sends a
 * logout request through ServiceClient. If the server reports no error, it truncates the local
 * tables, clears stored data and restarts the app at the splash screen in a fresh task. A
 * connection failure, or a server error flagged for retry, opens a connection-error dialog whose
 * retry path calls logOut again. The callbacks share the dbHandler and progressDialog fields, and
 * dbHandler is only assigned at the end of onCreate.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import connection.ResponseCallback
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import helper.AlertsHelper
import helper.DbSqlHelper
import utils.changeLanglayout
import utils.clearAllData
import utils.handleServerErrors

class SettingsMenuActivity : AppCompatActivity() {
    /**
     * Callbacks reach this through safe calls, so while it is null the table truncation is
     * skipped.
     */
    private var dbHandler: DbSqlHelper? = null
    /**
     * Each logOut call replaces this, so a callback cancels whichever dialog was shown last.
     */
    private var progressDialog: DelayedProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so it takes effect before the layout is inflated.
        changeLanglayout(this)
        setContentView(R.layout.activity_settings_menu)
        //closeMenuRelativeLayout
        findViewById<RelativeLayout>(R.id.closeMenuRelativeLayout).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.settingsRelativeLayout).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.signOutRelativeLayout)
            .setOnClickListener {
                // The first lambda, the cancel choice, does nothing; the second starts the logout.
                AlertsHelper.dialogWithCancel(this,
                    getString(R.string.log_out),
                    getString(R.string.are_u_sure_logout),
                    {}, {
                        logOut()
                    })
            }
        dbHandler = DbSqlHelper(this)
    }

    private fun logOut() {
        progressDialog = DelayedProgressDialog()
        val args = Bundle()
        // The wait message reaches the dialog through its fragment arguments under the key
        // "dialog_message".
        args.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = args
        progressDialog?.show(supportFragmentManager, SettingsMenuActivity::class.java.simpleName)
        // The logout request carries no fields.
        val values = ContentValues()
        ServiceClient.logoutCall(values, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                if (progressDialog != null) progressDialog?.cancel()
                // Unchecked cast: a result of any other type throws ClassCastException here.
                val serverResponse = result as ResponseServer<Any>
                val (hasError, showRetry) = this@SettingsMenuActivity.handleServerErrors(
                    serverResponse
                )
                // An error without the retry flag ends here, with no dialog and no
                // navigation.
                if (hasError) {
                    if (showRetry) {
                        AlertsHelper.dialogConnectionError(this@SettingsMenuActivity,
                            {
                                //We do nothing, just leave it closed
                            },
                            {
                                //Clean up and retry the logout
                                dbHandler?.truncateAllTables()
                                // The retry path empties the tables before it sends the request
                                // again.
                                this@SettingsMenuActivity.logOut()
                            })
                    }
                } else {
                    dbHandler?.truncateAllTables()
                    this@SettingsMenuActivity.clearAllData()
                    val intent =
                        Intent(this@SettingsMenuActivity, SplashScreenActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                    // Back cannot return to a signed-in screen.
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    this@SettingsMenuActivity.startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    this@SettingsMenuActivity.finish()
                }
            }

            override fun onFailure(result: Any?) {
                if (progressDialog != null) progressDialog?.cancel()
                // Here the cancel choice closes this menu, and the retry choice sends the request
                // again.
                AlertsHelper.dialogConnectionError(this@SettingsMenuActivity, {
                    this@SettingsMenuActivity.finish()
                }, {
                    this@SettingsMenuActivity.logOut()
                    this@SettingsMenuActivity.dbHandler?.truncateAllTables()
                })
            }

        })
    }
}
