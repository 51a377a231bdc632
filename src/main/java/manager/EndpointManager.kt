/*
 * Saves and reads back one endpoint string under a single fixed key, so the value given to
 * setEndpoint is what getEndpoint returns.
 */
package manager

import android.content.Context
import utils.getData
import utils.setData

private const val KEY_CURRENT_ENDPOINT = "current_endpoint"

object EndpointManager {
    @JvmStatic fun setEndpoint(context: Context, endpoint: String){
        setData(context, KEY_CURRENT_ENDPOINT, endpoint)
    }

    @JvmStatic fun getEndpoint(context: Context) : String?{
        // The safe cast gives null when nothing is stored under the key or the stored value is not
        // a String.
        return (getData(context, KEY_CURRENT_ENDPOINT) as? String)
    }
}
