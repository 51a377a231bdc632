package custom

import android.content.Context

import com.squareup.picasso.Picasso

/**
 * One Picasso for the whole app: each instance owns its own threads and memory cache.
 */
object CustomPicasso {

    private var mPicasso: Picasso? = null

    fun with(context: Context): Picasso {
        if (mPicasso == null) {
            mPicasso = Picasso.Builder(context).build()
        }
        return mPicasso!!
    }
}
