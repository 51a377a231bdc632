/*
 * Signs the user in. It collects username, password and a school picked from a spinner, then sends
 * the credentials through ServiceClient. The school list arrives as a JSON extra and fills the
 * spinner; picking a school stores a (position, School) pair, whose endpoint is applied just
 * before the login request. On success the returned user data is saved; a user with exactly one
 * school branch goes straight to MainActivity, and otherwise a branch picker reports the choice to
 * onDialogAction. Changing language saves the choice and restarts this activity, carrying the
 * typed fields and the school list along in extras.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseInit
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.DelayedProgressDialog
import fragments.DialogInterface
import fragments.ListDialogFragment
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_login.*
import manager.EndpointManager
import models.School
import models.SchoolBranch
import utils.changeLanglayout
import utils.extractText
import utils.getData
import utils.handleServerErrors
import utils.hideKeyboard
import utils.listToJsonString
import utils.setData
import utils.setError
import java.util.ArrayList

/**
 * Holds the same key that the extras below use as a literal "arg_schools".
 */
const val ARG_SCHOOLS = "arg_schools"

class LoginActivity : AppCompatActivity(), DialogInterface {

    /**
     * Set only from the "arg_schools" extra; while it is null the school spinner is never
     * configured.
     */
    private var schools: List<School>? = null

    var progressDialog: DelayedProgressDialog? = null
    /**
     * Pairs the spinner position with the School so the selection can be shown again and its
     * endpoint reached without another lookup.
     */
    var selectedSchool: Pair<Int, School>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before setContentView so that whatever it changes is in place before the layout
        // is inflated.
        changeLanglayout(this)

        setContentView(R.layout.activity_login)

        BtnSignin.setOnClickListener { validateData() }

        BtnEnglish.setOnClickListener {
            BtnEnglish.isActivated = true
            BtnFrench.isActivated = false
            BtnArabic.isActivated = false
            changeLang("en")
        }
        BtnArabic.setOnClickListener {
            BtnArabic.isActivated = true
            BtnEnglish.isActivated = false
            BtnFrench.isActivated = false
            changeLang("ar")
        }
        BtnFrench.setOnClickListener {
            BtnFrench.isActivated = true
            BtnEnglish.isActivated = false
            BtnArabic.isActivated = false
            changeLang("fr")
        }

        // Marks the saved language's button; a value other than the three codes leaves all three
        // buttons inactive.
        when (getData(this, "default_language") as String) {
            "en" -> BtnEnglish.isActivated = true
            "fr" -> BtnFrench.isActivated = true
            "ar" -> BtnArabic.isActivated = true
        }

        // These extras are filled by changeLang, so typed credentials survive the language
        // restart.
        if (intent.hasExtra("username")) {
            editUsername.setText(intent.getStringExtra("username"))
        }

        if (intent.hasExtra("password")) {
            editPassword.setText(intent.getStringExtra("password"))
        }

        if(intent.hasExtra("arg_schools")){
            val schoolsArray = Gson().fromJson(intent.getStringExtra("arg_schools"), Array<School>::class.java)
            schools = schoolsArray.toList()
        }
        populateSchoolSelect()
    }

    /**
     * The saved language takes effect by restarting this activity on a cleared task. Username,
     * password and the school list travel in extras, and onCreate reads them back; the selected
     * school is not carried over.
     */
    private fun changeLang(lang: String) {
        setData(this, "default_language", lang)
        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.putExtra("username", editUsername.extractText())
        i.putExtra("password", editPassword.extractText())
        i.putExtra("arg_schools", Gson().toJson(schools))
        startActivity(i)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Every check runs even after one fails, so all missing fields are flagged at once. Example:
     * empty username and no school show two errors, and no request is sent.
     */
    private fun validateData(){
        txtEmailError?.setError("", false)
        txtPasswordError?.setError("", false)
        selectSchoolError?.setError("", false)

        txtEmailError?.visibility = View.GONE
        txtPasswordError?.visibility = View.GONE
        selectSchoolError?.visibility = View.GONE

        var isValidate = true

        // Only emptiness is checked; any non-empty text passes, with no format check.
        val isEmailValid = editUsername.extractText().count() > 0

        if(!isEmailValid){
            isValidate = false
            txtEmailError?.setError(getString(R.string.required_field), true)
            txtEmailError?.visibility = View.VISIBLE
        }

        val isPasswordValid = editPassword.extractText().count() > 0

        if(!isPasswordValid){
            isValidate = false
            txtPasswordError?.setError(getString(R.string.required_field), true)
            txtPasswordError?.visibility = View.VISIBLE
        }

        if(selectedSchool == null){
            isValidate = false
            selectSchoolError?.setError(getString(R.string.you_must_select_a_school), true)
            selectSchoolError?.visibility = View.VISIBLE
        }

        if(isValidate){
            loginUserTask(editUsername.extractText(), editPassword.extractText())
        }
    }

    /**
     * Receives the branch picked in the dialog opened after a login with more than one branch. It
     * stores the logged-in flag and the branch id and name, then restarts on SplashScreenActivity
     * with a cleared task.
     */
    override fun onDialogAction(result: Any?) {
        if (result is SchoolBranch) {
            setData(this, "is_logged_in", "1")
            setData(this, "data_selected_school_branch_id", result.id)
            setData(this, "data_selected_school_branch_name", result.name)
            val intent = Intent(this, SplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    internal fun loginUserTask(username: String?, password: String?) {
        hideKeyboard(editPassword)

        // A new progress dialog is made on each attempt, including retries; every response path
        // below cancels it before showing anything else.
        this.progressDialog = DelayedProgressDialog()

        val args = Bundle()
        args.putString("dialog_message", getString(R.string.please_wait))

        this.progressDialog?.arguments = args
        this.progressDialog?.show(supportFragmentManager, "LoginActivity")

        // The chosen school's endpoint is stored through EndpointManager before the request is
        // issued.
        this.selectedSchool?.second?.let {
            selectSchool(it)
        }

        // The saved push id goes with the credentials and may be null.
        val pushID = getData(this, "push_id") as String?

        val params = ContentValues()
        params.put("username", username)
        params.put("password", password)
        params.put("pushID", pushID)

        ServiceClient.userLoginCall(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {

                progressDialog?.cancel()

                val response = result as ResponseServer<ResponseInit>

                val (isError, showRetry) = handleServerErrors(this@LoginActivity, response)

                if (isError) {
                    if (showRetry) {
                        // Status 1001 means wrong credentials and gets a plain alert. Other unhandled
                        // errors offer a retry with the same credentials. Errors handled there show
                        // nothing more here.
                        if (response.statusCode == 1001) {
                            AlertsHelper.showAlert(this@LoginActivity, getString(R.string.ok), getString(R.string.wrong_email_password))
                        } else {
                            AlertsHelper.dialogConnectionError(this@LoginActivity,
                                { /* Do Nothing */ },
                                { loginUserTask(username, password) }
                            )
                        }
                    }
                } else {
                    // Each part of the login payload is stored as a JSON string under its own key
                    // for other screens to read.
                    setData(this@LoginActivity, "data_user", response.data?.user?.toJSON().toString())
                    setData(this@LoginActivity, "data_social_media", response.data?.socialMedia?.listToJsonString())
                    setData(this@LoginActivity, "data_classes", response.data?.classes?.listToJsonString())
                    setData(this@LoginActivity, "data_schoolbranches", response.data?.user?.schoolBranches?.listToJsonString())
                    setData(this@LoginActivity, "data_has_new_messages", response.data?.hasNewMessages)

                    // Exactly one branch skips the picker: it is stored as the selected branch and
                    // MainActivity opens on a cleared task. Any other count opens the branch
                    // picker.
                    if (response.data?.user?.schoolBranches?.size == 1) {
                        setData(this@LoginActivity, "is_logged_in", "1")
                        setData(this@LoginActivity, "data_selected_school_branch_id", response.data?.user?.schoolBranches?.get(0)?.id)
                        setData(this@LoginActivity, "data_selected_school_branch_name", response.data?.user?.schoolBranches?.get(0)?.name)
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()
                    } else {
                        // open school branch select
                        val listDialogFragment = ListDialogFragment.newInstance("SelectOptionFragment")
                        listDialogFragment.setArray(ArrayList(response.data?.user?.schoolBranches))
                        listDialogFragment.setClassType(SchoolBranch::class.java)
                        listDialogFragment.setCallback(this@LoginActivity)
                        // The picker cannot be dismissed, so the user must choose a branch to
                        // continue.
                        listDialogFragment.isCancelable = false
                        listDialogFragment.show(supportFragmentManager, null)
                    }
                }
            }

            // On Failure
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(this@LoginActivity,
                    { /* Do Nothing */ },
                    { loginUserTask(username, password) }
                )
            }
        })
    }

    /**
     * Spinner rows are the school names in list order, so a spinner position indexes straight into
     * schools.
     */
    private fun populateSchoolSelect(){
        schools?.let { schoolsNonullable ->
            val adapter = object : ArrayAdapter<String>(
                this, R.layout.custom_searchable_spinner_item,
                schoolsNonullable.map { it.name }) {

            }

            schoolSelect.setRtl(isRtl)
            schoolSelect.adapter = adapter

            val title = getString(R.string.select_your_school)
            schoolSelect.setHintText(title)

            // Restores a previously chosen position when selectedSchool is already set.
            selectedSchool?.let {
                schoolSelect.setSelection(it.first)
            }

            schoolSelect.setTitle(title)
            schoolSelect.setPositiveButton(getString(R.string.close))
            schoolSelect.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                // Each selection replaces selectedSchool, which validateData requires before
                // logging in.
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
                    selectedSchool = Pair(position, schoolsNonullable.get(position))
                }
                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            })
        }
    }

    /**
     * A school with no endpoint leaves the stored endpoint as it is.
     */
    private fun selectSchool(school: School){
        school?.let {
            it.endpoint?.let {
                EndpointManager.setEndpoint(this@LoginActivity, it)
            }
        }
    }


    /**
     * Recomputed on each access from the saved language; only "ar" gives right-to-left.
     */
    private val isRtl get(): Boolean = when (getData(this@LoginActivity, "default_language") as String) {
        "en" -> false
        "ar" -> true
        else -> false
    }
}
