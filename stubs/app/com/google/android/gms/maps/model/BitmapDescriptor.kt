// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker icon,
// here the drawable resource it comes from.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)
