/*
 * Shows a list of buses fetched from the server that the user can refresh, search and tap to open
 * a bus's details or call its driver. onCreate sets up the toolbar, the RecyclerView adapter and
 * its listeners, then starts the first load. loadBuses sets isGettingData and calls the adapter,
 * and the ServiceClient callback appends the fetched buses to listOfBuses and passes that list
 * back to the adapter. The swipe listener and loadBuses share isGettingData, so a refresh is
 * ignored while a request is running.
 */
package net.obtavel.edustaff

import adapter.BusTrackingAdapter
import android.Manifest
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import connection.ResponseCallback
import connection.ServiceClient
import connection.Responses.ResponseBuses
import connection.Responses.ResponseServer
import custom.SimpleDividerItemDecorationRecyclerView
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_bus_tracking.*
import models.Bus
import permission.PermissionCallback
import permission.PermissionUtil
import utils.changeLanglayout
import utils.getData
import utils.handleServerErrors

class BusTrackingActivity : AppCompatActivity() {

    /**
     * Set to true when loadBuses starts and back to false at the end of either callback. The swipe
     * listener reads it to avoid starting a second request.
     */
    var isGettingData: Boolean = false
    /**
     * Each successful load adds to this list rather than replacing it. The swipe listener swaps in
     * a fresh empty list before reloading.
     */
    var listOfBuses: MutableList<Bus> = mutableListOf()
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    private var searchView: SearchView? = null

    /**
     * Created in onCreate. Every later use goes through a safe call.
     */
    var mAdapter: BusTrackingAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mContext: Context = this@BusTrackingActivity

        // Runs before setContentView, so it happens before any view of this screen is inflated.
        changeLanglayout(mContext)

        setContentView(R.layout.activity_bus_tracking)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_bus_tracking)
        val subtitle = getData(mContext, "data_selected_school_branch_name")

        // The value from getData is cast to String?. A null value becomes no subtitle, but a
        // non-null value that is not a String throws ClassCastException.
        supportActionBar?.subtitle = subtitle as String?

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        val mLayoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rvBuses)?.layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvBuses).setHasFixedSize(true)
        mAdapter = BusTrackingAdapter(mContext)
        findViewById<RecyclerView>(R.id.rvBuses).adapter = mAdapter

        findViewById<RecyclerView>(R.id.rvBuses).addItemDecoration(
            SimpleDividerItemDecorationRecyclerView(
                mContext,
                resources,
                R.drawable.divider_line,
            )
        )

        // The tapped bus is turned into a string with toJSON and passed to the details screen
        // under the key "bus_object".
        mAdapter?.setOnActionListener {
            val intent = Intent(this@BusTrackingActivity, BusTrackingDetailsActivity::class.java).apply {
                putExtra("bus_object", it.toJSON())
            }
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        mAdapter?.setOnCallListener { busObject: Bus ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtil.checkGroup(
                    this@BusTrackingActivity,
                    object :
                        PermissionCallback {
                        override fun onPermissionGranted() {
                            // A null or empty number only shows a toast, so no call intent is
                            // built with a bare "tel:" URI.
                            if (busObject?.driverPhoneNumber.isNullOrEmpty()) {
                                AlertsHelper.showToast(
                                    this@BusTrackingActivity,
                                    getString(R.string.no_number_available)
                                )
                            } else {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_CALL,
                                        Uri.parse("tel:${busObject?.driverPhoneNumber}")
                                    )
                                )
                            }
                        }

                        // The positive button opens this app's page in system settings so the user
                        // can grant the permission there. The negative button only shows a toast.
                        override fun onPermissionDenied() {
                            val dialog = AlertsHelper.showAlertDialogWithResponse(
                                this@BusTrackingActivity,
                                false,
                                getString(R.string.permission_denied),
                                getString(R.string.grant_permission_settings),
                                getString(R.string.settings),
                                getString(R.string.exit),
                                { _, _ ->
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        data = Uri.fromParts("package", packageName, null)
                                    }
                                    startActivity(intent)
                                },
                                { _, _ ->
                                    AlertsHelper.showToast(
                                        this@BusTrackingActivity,
                                        getString(R.string.cancel)
                                    )
                                }
                            )
                            dialog?.show()
                        }
                    },
                    arrayOf(Manifest.permission.CALL_PHONE))
            } else {
                // This pre-M branch checks only for null, so an empty number still starts the call
                // intent.
                if (busObject.driverPhoneNumber != null) {
                    startActivity(
                        Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + busObject.driverPhoneNumber)
                        )
                    )
                } else {
                    AlertsHelper.showToast(
                        this@BusTrackingActivity,
                        getString(R.string.no_number_available)
                    )
                }
            }
        }

        swipe_container.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark
        )

        swipe_container.setOnRefreshListener {
            // When no request is running, the list is emptied and reloaded. For example, 5 buses
            // before a refresh leave 5 after it, not 10. When a request is already running, only
            // the spinner is stopped.
            if (isGettingData == false) {
                listOfBuses = mutableListOf()
                mAdapter?.setList(listOfBuses)
                loadBuses()
            } else {
                swipe_container.isRefreshing = false
            }
        }

        loadBuses()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Without this the SearchView keeps its default maximum width instead of using the whole
        // toolbar.
        searchView?.setMaxWidth(Integer.MAX_VALUE)

        // Both submitting and typing run the adapter's filter, so the list narrows as each
        // character is entered. Returning false keeps the SearchView's default handling.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                mAdapter?.filter?.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                mAdapter?.filter?.filter(query)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    fun loadBuses() {
        this.isGettingData = true
        // The adapter gets the current list and the true flag before the request.
        // removeNullableObject is then called on every outcome.
        mAdapter?.setList(listOfBuses, true)

        // No parameters are added, so the request carries an empty ContentValues.
        val contentValues = ContentValues()

        ServiceClient.getBuses(contentValues, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                // Both callbacks stop the pull-to-refresh spinner, so it never keeps spinning
                // after a reply.
                if (swipe_container.isRefreshing) {
                    swipe_container.isRefreshing = false
                }

                val response = result as ResponseServer<ResponseBuses>

                // If the first flag is set, the response is not used and the list stays as it was,
                // without the loading row.
                // The second flag decides whether a retry dialog is offered.
                val (hasError, showRetry) = handleServerErrors(this@BusTrackingActivity, response)

                // On error, listOfBuses is left as it was. A retry from the dialog calls loadBuses
                // again, which appends to that list.
                if (hasError) {
                    mAdapter?.removeNullableObject()
                    if (showRetry) {
                        AlertsHelper.dialogConnectionError(this@BusTrackingActivity, {
                            //Do nothing
                        }, {
                            loadBuses()
                        })
                    }
                } else {
                    mAdapter?.removeNullableObject()
                    // The new buses are added after the entries already in the list. After a swipe
                    // refresh that list is empty, so only the new buses remain.
                    listOfBuses.addAll(response.data?.buses as MutableList<Bus>)

                    mAdapter?.setList(listOfBuses)

                    // An empty result hides the RecyclerView and shows the empty-state layout. For
                    // example, 0 buses shows linearlayoutEmpty, and 3 buses shows rvBuses.
                    if (listOfBuses.size == 0) {
                        linearlayoutEmpty.visibility = View.VISIBLE
                        rvBuses.visibility = View.GONE
                    } else {
                        linearlayoutEmpty.visibility = View.GONE
                        rvBuses.visibility = View.VISIBLE
                    }
                }
                // Cleared only after the response has been handled, so a swipe made during
                // handling is still ignored.
                isGettingData = false
            }

            override fun onFailure(result: Any?) {
                if (swipe_container.isRefreshing) {
                    swipe_container.isRefreshing = false
                }

                mAdapter?.removeNullableObject()
                isGettingData = false
                // Unlike the server-error dialog, which does nothing on its first action, this one
                // closes the screen on its first action. Its second action retries the load.
                AlertsHelper.dialogConnectionError(this@BusTrackingActivity, {
                    finish()
                }, {
                    loadBuses()
                })
            }
        })
    }
}
