/*
 * Shows one staff directory entry: onCreate decodes the entry passed as JSON in the intent, fills
 * the views from it at once, then asks the server for fresh details and refills the views from the
 * reply. directoryObj is the shared state that updateUI reads and that both onCreate and the
 * server callback replace. The call menu item lists the entry's phones in a dialog, and the chosen
 * number comes back through onDialogAction, which on Android M and later dials only after the
 * CALL_PHONE check passes. Server errors and failures can offer a retry that reruns the whole
 * fetch.
 */
package net.obtavel.edustaff

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import connection.ResponseCallback
import connection.Responses.ResponseDirectory
import connection.Responses.ResponseServer
import connection.ServiceClient
import custom.CustomPicasso
import custom.DelayedProgressDialog
import fragments.DialogInterface
import fragments.ListDialogFragment
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_directory_details.*
import models.Directory
import permission.PermissionCallback
import permission.PermissionUtil
import utils.changeLanglayout
import utils.getData
import utils.handleServerErrors

class DirectoryDetailsActivity : AppCompatActivity(), DialogInterface {


    /**
     * Stays null when the intent has no entry extra, so every read goes through safe calls. The
     * server reply later replaces it as a whole.
     */
    private var directoryObj: Directory? = null
    /**
     * Each fetch creates a fresh dialog here, and both callback paths cancel it before doing
     * anything else.
     */
    private var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_directory_details)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val schoolBranchName = getData(this, "data_selected_school_branch_name") as String?
        supportActionBar?.subtitle = schoolBranchName
        toolbar.setNavigationOnClickListener { finish() }
        if (intent.hasExtra("directory_object")) {
            directoryObj = Gson().fromJson(intent.getStringExtra("directory_object"), Directory::class.java)
            // The title is set only here, from the intent copy; the server refresh updates the
            // body but never this title.
            supportActionBar!!.title = directoryObj?.firstName  + " "+  directoryObj?.lastName
        }
        // Filling the views from the intent copy first gives the screen content while the request
        // is still running.
        updateUI()
        // Must run after the parse above, because the request is keyed by directoryObj?.id.
        updateDirectory()
    }


    private fun updateUI() {
        txtEmail.text = directoryObj?.email;
        txtFullname.text = "${directoryObj?.firstName} ${directoryObj?.lastName}"
        txtEmail.text = directoryObj?.email;
        txtNssf.text = directoryObj?.nssf;
        txtAddress.text = directoryObj?.address;
        txtPosition.text = directoryObj?.position;
        txtContract.text = directoryObj?.contracttype;
        txtDOB.text = directoryObj?.birthday;

        // The placeholder drawable shows while the photo loads.
        var picasso: Picasso = CustomPicasso.with(this)
        picasso.load(directoryObj?.photo)
                .placeholder(R.drawable.ic_default_pic)
                .into(IvPicture)

        // A null classes list counts as 0, so it takes the hiding branch below.
        var count = directoryObj?.classes?.size ?: 0

        // An empty or missing list hides the whole section instead of showing a blank row, and a
        // later non-empty one shows it again. Entries are joined by the comma string plus a space.
        if(count > 0 ){
            linearClass.visibility = View.VISIBLE
            txtClasses.text = directoryObj?.classes?.joinToString(separator = "${getString(R.string.comma)} ", transform = { it })
        }else {
            linearClass.visibility = View.GONE;
        }

        count = directoryObj?.subjects?.size ?: 0
        if(count > 0 ){
            linearSubjects.visibility = View.VISIBLE
            txtSubjects.text = directoryObj?.subjects?.joinToString(separator = "${getString(R.string.comma)} ", transform = { it })
        }else {
            linearSubjects.visibility = View.GONE;
        }

    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_details_directory, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_call-> {
                // orEmpty turns a missing phone list into an empty one, so the toast branch covers
                // both null and empty.
                var numbers = directoryObj?.phones.orEmpty()
                val numPhones = numbers.size
                if(numPhones > 0 ){
                    var dialog = ListDialogFragment.newInstance("PhoneCallFragment")
                    dialog.setArray(ArrayList(numbers))
                    // The dialog reports the picked number back through this activity's
                    // onDialogAction.
                    dialog.setCallback(this)
                    dialog.show(supportFragmentManager, null)
                }else {
                    var message = getString(R.string.no_number_available)
                    AlertsHelper.showToast(this, message )
                }
               // The call item is consumed in both branches; other items return false so they can
               // be handled elsewhere.
               true
            }
            else -> false
        }
    }

    /**
     * The picked value goes into the tel: URI through its string form, and ACTION_CALL places the
     * call directly instead of opening the dialer.
     */
    override fun onDialogAction(result: Any?) {
        // Runtime permission checks apply only from M; below that, the call is placed with no
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            PermissionUtil.checkGroup(this, object : PermissionCallback{
                override fun onPermissionGranted() {
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$result"))
                    startActivity(intent)
                }

                override fun onPermissionDenied() {

                    var messageActions = AlertsHelper.showAlertDialogWithResponse(this@DirectoryDetailsActivity,
                            false,
                            getString(R.string.permission_denied),
                            getString(R.string.grant_permission_settings),
                            getString(R.string.settings),
                            getString(R.string.exit),
                            android.content.DialogInterface.OnClickListener{ dialog1, which ->
                                val intent =  Intent()
                                // Together with the package URI built from this app's packageName,
                                // this opens the app's own system settings page, where the
                                // permission can be granted.
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.fromParts("package", packageName, null)
                                startActivity(intent)

                            },
                            android.content.DialogInterface.OnClickListener{ dialog1, which ->
                                AlertsHelper.showToast(this@DirectoryDetailsActivity, getString(R.string.cancel) )
                            }
                    )

                    // Shown only when the helper returned a dialog.
                    messageActions?.show()
                }
            }, arrayOf(Manifest.permission.CALL_PHONE))
        }else {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$result"))
            startActivity(intent)
        }
    }

    private fun updateDirectory() {
        progressDialog = DelayedProgressDialog()
        val bundleProgress = Bundle()
        bundleProgress.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundleProgress
        progressDialog?.show(supportFragmentManager, "DirectoryDetailsActivity")

        val values = ContentValues()
        // The server looks the entry up by this id under the key teacherID.
        values.put("teacherID", directoryObj?.id)
        ServiceClient.getDirectoryDetails(values, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()
                val server = result as ResponseServer<ResponseDirectory>
                // handleServerErrors returns whether the reply is an error and whether a retry
                // should be offered.
                val (hasError, showRetry) = handleServerErrors(this@DirectoryDetailsActivity, server)
                if (hasError) {
                    // Only errors not handled there offer a retry here; the others leave the
                    // intent copy on screen.
                    if (showRetry) {
                        // The first action is empty, so dismissing leaves the current screen; the
                        // second reruns the fetch with a new progress dialog.
                        AlertsHelper.dialogConnectionError(this@DirectoryDetailsActivity, {}, {
                            updateDirectory()
                        })
                    }
                } else {
                    val responseDirectory = server.data
                    // A reply without a directory sets this to null, and updateUI then blanks the
                    // fields and hides both list sections.
                    directoryObj = responseDirectory?.directory
                    updateUI()
                }
            }

            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                // Unlike the server-error path, dismissing here closes the activity; the other
                // choice retries.
                AlertsHelper.dialogConnectionError(
                        this@DirectoryDetailsActivity, { finish() }, { updateDirectory() })
            }
        })
    }
}
