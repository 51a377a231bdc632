/*
 * Runs a settings screen for push notifications, app language and school branch, and also opens
 * the privacy policy and shows the app version. onCreate reads stored values through getData to
 * set the initial state of the switch, the language buttons and the branch name. A language or
 * branch change is stored with setData and then restarts the app from SplashScreenActivity in a
 * cleared task, so it reloads with the new value. Toggling push stores the choice, then sends it
 * through ServiceClient.updateSettings behind a progress dialog and offers a retry when the
 * request fails.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import connection.ResponseCallback
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import fragments.DialogInterface
import fragments.ListDialogFragment
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_settings.*
import models.SchoolBranch
import utils.getAppVersion
import utils.getData
import utils.handleServerErrors
import utils.jsonToList
import utils.setData

@Suppress("UNCHECKED_CAST")
class SettingsActivity : AppCompatActivity(), DialogInterface {
    /**
     * Replaced on every updateSettings call. Both callbacks cancel whichever dialog this field
     * holds at that moment.
     */
    private var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.settings)

        // Holds the name stored when a branch was picked in onDialogAction. It feeds both the
        // toolbar subtitle and txtSchoolBranchName.
        var selectedSchoolBranchName = getData(this, "data_selected_school_branch_name") as String?

        supportActionBar?.subtitle = selectedSchoolBranchName

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Only an exact "0" unchecks the switch. A missing value or any other string keeps the
        // layout's checked state.
        val isPushEnabled = getData(this, "data_push_enabled")
        if (isPushEnabled != null) {
            if (isPushEnabled == "0") {
                switchNotificationBtn.isChecked = false
            }
        }
        // The listener is attached after the initial isChecked is set, so restoring "0" above
        // sends no request. After that, every toggle writes "1" or "0" and calls the server at
        // once.
        switchNotificationBtn.setOnCheckedChangeListener { _, isChecked ->
            var enabled ="0"
            if(isChecked) {
                enabled= "1"
            }
            setData(this, "data_push_enabled", enabled)
            updateSettings(enabled)
        }

        linearPrivacy.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("attachment_link", "https://bookstore.school-portal.example/PrivacyPolicy")
            intent.putExtra("title", getString(R.string.privacy_policy))
            startActivity(intent)
        }

        // Highlight the button of the stored language, English by default
        val currentLanguage = getData(this, "default_language")
        // This value is read once here. Each language button's listener below compares against it,
        // not against later changes.
        if (currentLanguage == "ar") {
            BtnArabic.isActivated = true
        } else if (currentLanguage == "fr") {
            BtnFrench.isActivated = true
        } else {
            BtnEnglish.isActivated = true
        }

        txtSchoolBranchName.text = selectedSchoolBranchName

        linearSchoolBranchName.setOnClickListener {

            val schoolBranches = getData(MyApplication.appContext!!, "data_schoolbranches") as String?
            val theResultList: List<SchoolBranch>? =
                if (schoolBranches != null)
                    jsonToList<SchoolBranch>(schoolBranches, SchoolBranch::class.java)
                else
                    null
            // The picker opens only when more than one branch is stored. With exactly one branch,
            // a click does nothing.
            if (theResultList!!.size > 1) {

                val listDialog =
                    ListDialogFragment.newInstance("SelectOptionFragment")
                listDialog.setArray(ArrayList(theResultList))
                listDialog.setClassType(SchoolBranch::class.java)
                // The dialog reports the chosen item back through onDialogAction.
                listDialog.setCallback(this)
                listDialog.show(supportFragmentManager, null)
            }

        }
        BtnEnglish.setOnClickListener(
            View.OnClickListener
            {

                BtnEnglish.isActivated = true
                BtnFrench.isActivated = false
                BtnArabic.isActivated = false
                // A restart happens only if the tapped language differs from the one read at
                // creation. For example, with "fr" stored, tapping English calls changeLang("en"),
                // while tapping French just re-highlights the button.
                if (currentLanguage != "en") {
                    changeLang("en")
                }
            }
        )
        BtnArabic.setOnClickListener(
            View.OnClickListener
            {

                BtnArabic.isActivated = true
                BtnEnglish.isActivated = false
                BtnFrench.isActivated = false
                if (currentLanguage != "ar") {
                    changeLang("ar")
                }
            }
        )
        BtnFrench.setOnClickListener(
            View.OnClickListener
            {

                BtnFrench.isActivated = true
                BtnEnglish.isActivated = false
                BtnArabic.isActivated = false
                if (currentLanguage != "fr") {
                    changeLang("fr")
                }
            }
        )
        txtAppVersion.text = "v" + getAppVersion()
    }

    /**
     * Stores the language first, so the relaunched splash screen reads the new code. NEW_TASK
     * combined with CLEAR_TASK drops the whole back stack, this activity included, and the fade
     * animations apply to that switch.
     */
    private fun changeLang(language: String) {


        setData(this, "default_language", language)

        val intent = Intent(this, SplashScreenActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Results that are not a SchoolBranch are ignored. Picking the branch whose id is already
     * stored changes nothing. Otherwise the id and name are saved before the splash screen
     * restarts the app in a new task, and finish closes this screen.
     */
    override fun onDialogAction(result: Any?) {
        if (result is SchoolBranch) {

            var oldID = getData(
                MyApplication.appContext!!,
                "data_selected_school_branch_id"
            ) as String?

            if (oldID != result.id) {

                setData(this, "data_selected_school_branch_id", result.id)
                setData(this, "data_selected_school_branch_name", result.name)

                val intent = Intent(this, SplashScreenActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)

                finish()
            }

        }

    }

    /**
     * Called from the switch and again by the retry actions, always with the same "1" or "0"
     * string it was first given.
     */
    fun updateSettings(isPushEnabled:String) {

        progressDialog = DelayedProgressDialog()
        val args = Bundle()

        args.putString("dialog_message", getString(R.string.please_wait))

        progressDialog?.arguments = args
        progressDialog?.show(supportFragmentManager, "SettingsActivity")

        // The request carries the single key "isPushEnabled" with the string value.
        val values = ContentValues()
        values.put("isPushEnabled", isPushEnabled)
        ServiceClient.updateSettings(
            values,
            object :
                ResponseCallback {
                override fun onSuccess(result: Any?) {
                    progressDialog?.cancel()

                    val resultObj = result as ResponseServer<Any>
                    val (hasError, showRetry) = handleServerErrors(this@SettingsActivity, resultObj)
                    // hasError means handleServerErrors already dealt with the response. Only an
                    // error not handled there offers a retry, which resends the same value.
                    if (hasError) {
                        if (showRetry) {
                            AlertsHelper.dialogConnectionError(this@SettingsActivity,
                                {},
                                {updateSettings(isPushEnabled) })
                        }
                        return
                    }

                    // Writes the stored flag again once the server has accepted it.
                    setData(this@SettingsActivity, "data_push_enabled", isPushEnabled)

                    // A success toast appears only when handleServerErrors reported no error.
                    AlertsHelper.showToast(this@SettingsActivity, getString(R.string.updated))

                }

                // A connection failure shows a dialog. Its first action closes this screen, and
                // its second resends the same value.
                override fun onFailure(result: Any?) {
                    progressDialog?.cancel()
                    AlertsHelper.dialogConnectionError(this@SettingsActivity,
                        { finish() },
                        {updateSettings(isPushEnabled) })

                }
            });
    }

}
