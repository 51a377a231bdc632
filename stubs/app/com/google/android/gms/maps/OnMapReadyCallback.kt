// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), implemented by
// BusTrackingDetailsActivity.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
