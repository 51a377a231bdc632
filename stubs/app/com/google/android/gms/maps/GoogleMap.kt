// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), a renderer that is not
// rebuilt: it keeps the markers added and the camera position, and has its SupportMapFragment
// show them as text.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val onChange: () -> Unit) {

    internal val markers = ArrayList<MarkerOptions>()
    internal var camera: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
        onChange()
    }

    fun clear() {
        markers.clear()
        onChange()
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
        onChange()
    }
}
