/*
 * Shows one bus's trip: the driver's name and phone, the bus number, how long ago the position was
 * last updated, the trip progress, and a map marker. The bus arrives as JSON in the launching
 * intent and is drawn at once. It is then fetched again by trip id when the screen opens and on
 * each swipe-to-refresh. Each successful fetch replaces busObject and runs updateUI, which asks
 * the fragment for the map so that onMapReady redraws the marker. The isGettingData flag stops a
 * refresh from starting while a fetch is still running.
 */
package net.obtavel.edustaff

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import connection.ResponseCallback
import connection.Responses.ResponseBus
import connection.Responses.ResponseServer
import connection.ServiceClient
import helper.AlertsHelper
import java.util.Date
import kotlinx.android.synthetic.main.activity_bus_tracking_details.*
import models.Bus
import permission.PermissionCallback
import permission.PermissionUtil
import utils.changeLanglayout
import utils.getData
import utils.handleServerErrors

class BusTrackingDetailsActivity : AppCompatActivity(), OnMapReadyCallback {

    private var mapFragment: SupportMapFragment?=null
    private lateinit var mMap: GoogleMap

    /**
     * Holds the bus now on screen; it is replaced by each successful fetch and read by updateUI,
     * onMapReady and the call action.
     */
    var busObject: Bus?=null
    /**
     * Set to true when getBus starts, and back to false in both of its callbacks, so that
     * swipe-to-refresh cannot start a second request.
     */
    var isGettingData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeLanglayout(this)
        setContentView(R.layout.activity_bus_tracking_details)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_bus_tracking)
        val schoolName=getData(this,"data_selected_school_branch_name") as String?

        supportActionBar?.subtitle = schoolName
        toolbar.setNavigationOnClickListener { finish() }
        // Without this extra, busObject stays null and the trip-id lookup at the end of onCreate
        // throws.
        if(intent.hasExtra("bus_object")){
         val busObjectString=intent.getStringExtra("bus_object")
            busObject= Gson().fromJson(busObjectString, Bus::class.java)
        }
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // If a fetch is already running, the refresh spinner is simply hidden again and no new
        // request is sent.
        swipe_container.setOnRefreshListener{
            if(!isGettingData){
                getBus(busObject?.trip?.id!!)
            }else{
                swipe_container.isRefreshing=false
            }
        }
        updateUI(busObject)
        // The bus list opens this screen only for a bus with a trip id.
        getBus(busObject?.trip?.id!!)

    }

    fun updateUI(busObject: Bus?){
        txtBusDriver.text="${busObject?.driverFirstName} ${busObject?.driverLastName}"
        txtDriverPhone.text=busObject?.driverPhoneNumber
        txtBusNumber.text=busObject?.busNumber
        val date = Date()
        // The trip time is in seconds and Date wants milliseconds, so 1700000000 becomes
        // 1700000000000.
        date.time = ((busObject?.trip?.lastUpdatedTime?.toLong())!! * 1000)
        // With second resolution, a time 30 seconds before now gives a string such as "30 seconds
        // ago", relative to the device clock.
        val dateString = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
        txtLastTimeUpdated.text=dateString

        // The backslash stops Kotlin from reading this as a string template, so the literal
        // ${PROGRESS} placeholder reaches the seekbar.
        seekbarProgress.setIndicatorTextFormat("\${PROGRESS} %")
        seekbarProgress.setProgress(busObject?.trip?.tripProgress?.toFloat()!!)

        // Trip types other than morning and evening keep whatever end icon the layout sets.
        if(busObject.driverTripType=="morning"){
            imgEnd.setImageResource(R.drawable.ic_school)
        }else if(busObject.driverTripType=="evening"){
            imgEnd.setImageResource(R.drawable.ic_home)
        }
        // Runs on every updateUI, so each fetched position reaches onMapReady and moves the
        // marker.
        mapFragment?.getMapAsync(this)

    }

    fun getBus(tripID:String){
        isGettingData=true
        val params= ContentValues()
        params.put("tripID",tripID)
      ServiceClient.getBus(params, object: ResponseCallback {
          override fun onSuccess(result: Any?) {
              if(swipe_container.isRefreshing){
                  swipe_container.isRefreshing=false
              }
             val response=result as ResponseServer<ResponseBus>
             // The pair's first value marks an error response; when the second is also true, a
             // dialog is shown here.
             val errorHandleResponse=handleServerErrors(this@BusTrackingDetailsActivity,response)
             // On an error whose second flag is false, nothing is shown and the old data stays on
             // screen.
             if(errorHandleResponse.first){
                 if(errorHandleResponse.second){
                     // 1008: the trip has already finished
                     if(response.statusCode==1008){
                         AlertsHelper.showAlert(this@BusTrackingDetailsActivity, getString(R.string.trip_finished), getString(R.string.ok),
                                 DialogInterface.OnClickListener { _, _ ->
                             finish()
                         })
                     }else {
                         // Cancelling does nothing here, while retry sends the same trip id again.
                         AlertsHelper.dialogConnectionError(this@BusTrackingDetailsActivity, {}, onTry = { getBus(tripID) })
                     }

                 }
             }else{
                 // Data that is null yields a null busObject, and updateUI then throws on its
                 // forced lookups.
                 busObject=response.data?.bus
                  updateUI(busObject)
             }
              // The flag is cleared only after the result has been handled, so a retry started
              // from the dialog has already set it again before this line runs.
              isGettingData=false
          }

          override fun onFailure(result: Any?) {
              if(swipe_container.isRefreshing){
                  swipe_container.isRefreshing=false
              }
              isGettingData=false
              // On a transport failure, cancelling closes the screen, unlike the error path above.
              AlertsHelper.dialogConnectionError(this@BusTrackingDetailsActivity, onCancel = { finish() }
                      ,onTry = { getBus(tripID) })
          }
      })
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Add a marker at the driver's location and move the camera there
        val mapIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus_marker)
        val position= LatLng((busObject?.trip?.latitude?.toDouble())!!,(busObject?.trip?.longitude?.toDouble())!!)
        // Clearing first leaves one marker on the map, not one for each refresh.
        mMap.clear()
        mMap.addMarker(MarkerOptions().position(position).title(getString(R.string.driver_location)).icon(mapIcon))
        // A zoom of 15 shows the streets around the bus.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position,15.0f))

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_details_directory,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_call->{

                // From Android M onward, CALL_PHONE must be granted at runtime, so the call waits
                // for PermissionUtil's callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtil.checkGroup(this, object : PermissionCallback {
                        override fun onPermissionGranted() {
                            if(busObject?.driverPhoneNumber.isNullOrEmpty()){
                                AlertsHelper.showToast(this@BusTrackingDetailsActivity, getString(R.string.no_number_available))
                            }else {
                                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + busObject?.driverPhoneNumber)))
                            }

                        }

                        override fun onPermissionDenied() {
                            // A dialog that cannot be cancelled offers the app's settings page,
                            // where the permission can be granted by hand.
                            val dialog = AlertsHelper.showAlertDialogWithResponse(this@BusTrackingDetailsActivity,
                                    cancelable = false, title = getString(R.string.permission_denied),
                                    message = getString(R.string.grant_permission_settings),
                                    positiveButton = getString(R.string.settings),
                                    negativeButton = getString(R.string.exit),
                                    onConfirm = DialogInterface.OnClickListener { _, _ ->
                                        // Take the user to the settings page
                                        val intent = Intent()
                                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        intent.data = Uri.fromParts("package", packageName, null)
                                        startActivity(intent)
                                    }, onCancel = DialogInterface.OnClickListener { _, _ ->
                                AlertsHelper.showToast(this@BusTrackingDetailsActivity, getString(R.string.cancel))

                            })
                            dialog?.show()
                        }
                    }, Manifest.permission.CALL_PHONE)
                } else {
                    // Below M, the permission is granted at install time, so the number is checked
                    // and dialled directly.
                    if (busObject?.driverPhoneNumber.isNullOrEmpty()) {
                        AlertsHelper.showToast(this@BusTrackingDetailsActivity, getString(R.string.no_number_available))
                    }else{
                        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + busObject?.driverPhoneNumber)))
                    }
                }

            }
            else -> return false

        }
        // True tells the framework that the call item was handled; any other item returns false
        // above.
        return true
    }
}
