// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), a renderer that is
// not rebuilt: an androidx Fragment (used as <fragment android:name=...> in
// activity_bus_tracking_details) that shows, instead of a map, the camera position and one line
// per marker with its icon, title and position.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private val map = GoogleMap { render() }
    private var content: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        box.setPadding(padding, padding, padding, padding)
        content = box
        render()
        val scroll = ScrollView(context)
        scroll.addView(box)
        return scroll
    }

    override fun onDestroyView() {
        super.onDestroyView()
        content = null
    }

    /** Hands the map to the callback on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    private fun render() {
        val box = content ?: return
        box.removeAllViews()
        map.camera?.let {
            val line = TextView(box.context)
            line.text = "${it.target.latitude}, ${it.target.longitude} (zoom ${it.zoom})"
            box.addView(line)
        }
        for (marker in map.markers) {
            val line = TextView(box.context)
            line.text = "${marker.title}: ${marker.position?.latitude}, ${marker.position?.longitude}"
            marker.icon?.let { line.setCompoundDrawablesWithIntrinsicBounds(it.resourceId, 0, 0, 0) }
            box.addView(line)
        }
    }
}
