// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): where the camera is to
// look and how close.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)
