// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model): a marker's
// position, title and icon, set in a chain.
package com.google.android.gms.maps.model

class MarkerOptions {

    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng): MarkerOptions {
        this.position = position
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        this.icon = icon
        return this
    }
}
