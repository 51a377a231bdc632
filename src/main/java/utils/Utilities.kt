/*
 * Top-level helpers used across the app: storing values in the default shared preferences,
 * applying the saved language, building request bodies, reading device and app info, and small
 * view, fragment, JSON and date extensions. The preferences are the shared state. setData and
 * getData store every non-Boolean value as a String, changeLanglayout reads and seeds
 * "default_language", and clearAllData wipes every key, which logout relies on before restarting
 * at the splash screen. handleServerErrors maps a server status code to a UI reaction and tells
 * the caller whether it still has to deal with the error. Several helpers read
 * MyApplication.appContext, so it must be set before they run.
 */
package utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Editable
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import connection.Responses.ResponseServer

import helper.AlertsHelper
import helper.LogHelper

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

import kotlin.reflect.KClass

import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R
import net.obtavel.edustaff.SplashScreenActivity
import net.obtavel.edustaff.UnderMaintenanceActivity

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Applies the saved language to ctx's resources and to the JVM default locale. On first run
 * nothing is stored, so "en" is written back, and later calls find a stored value. Text already
 * loaded from ctx before this call keeps the old language.
 */
fun changeLanglayout(ctx: Context) {
    val storedLang = getData(ctx, "default_language")
    // getData with its default String type returns a String or null, so this cast cannot see
    // another type.
    val lang: String = if (storedLang != null) {
        storedLang as String
    } else {
        setData(ctx, "default_language", "en")
        "en"
    }
    val locale = Locale(lang)

    val res = ctx.resources
    val dm = res.displayMetrics
    val conf = res.configuration
    conf.setLocale(locale)
    res.updateConfiguration(conf, dm)
    Locale.setDefault(locale)
}

/**
 * A string that does not match dateFormat gives null instead of an exception, so callers must
 * null-check.
 */
fun getDateFromString(dateFormat: SimpleDateFormat, dateString: String): Date? {
    return try {
        dateFormat.parse(dateString)
    } catch (e: ParseException) {
        null
    }
}

/**
 * Scales by the system display density and truncates. For example, 16 at density 2.75 gives 44.0,
 * which becomes 44. It uses system resources, not an activity's.
 */
fun Int.dpToPixels(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * A null view, or a view without a context or input manager, makes this do nothing.
 */
fun hideKeyboard(view: View?) {
    val inputMethodManager = view?.context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
}

/**
 * Stores value as a String through its toString().
 */
fun setData(context: Context, key: String, value: Any?) {
    setData(context, key, value, String::class)
}

/**
 * Only Boolean::class takes the Boolean path, where value must be a non-null Boolean or the cast
 * throws. Anything else is saved as text, so an Int 5 is stored and read back as "5". A null value
 * stores a null String, which SharedPreferences treats as removing the key.
 */
fun <T : Any> setData(context: Context, key: String, value: Any?, type: KClass<T>) {
    val shared = PreferenceManager.getDefaultSharedPreferences(context)
    val edit = shared.edit()

    if (type == Boolean::class)
        edit.putBoolean(key, value as Boolean)
    else
        edit.putString(key, value?.toString())

    // commit writes synchronously, and its success flag is ignored.
    edit.commit()
}

/**
 * Reads the key as a String, or null when it is missing. defaultBooleanValue has no effect on this
 * path.
 */
fun getData(context: Context, key: String, defaultBooleanValue: Boolean = false): Any? {
    return getData(context, key, String::class, defaultBooleanValue)
}

/**
 * A key must be read with the same type it was written with. SharedPreferences throws
 * ClassCastException when, for example, a Boolean key is read with getString.
 */
fun <T : Any> getData(context: Context, key: String, type: KClass<T>, defaultBooleanValue: Boolean = false): Any? {
    val shared = PreferenceManager.getDefaultSharedPreferences(context)
    return if (type == Boolean::class)
        shared.getBoolean(key, defaultBooleanValue)
    else
        shared.getString(key, null)
}

/**
 * Valid means the text parses as either a JSON object or a JSON array. For example, "[1,2]" fails
 * as an object and passes as an array, giving true, while "42" fails both and gives false.
 */
fun isJSONValid(jsonString: String): Boolean {
    try {
        JSONObject(jsonString)
    } catch (ex: JSONException) {
        try {
            JSONArray(jsonString)
        } catch (ex1: JSONException) {
            return false
        }

    }

    return true
}

fun getRequestJsonBody(str: String): RequestBody {
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str)
}

fun getRequestBody(str: String): RequestBody {
    return RequestBody.create(MediaType.parse("text/plain"), str)
}

/**
 * URLEncoder does form encoding, which turns spaces into '+'. A literal '+' is already escaped as
 * %2B, so only spaces are affected. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
 */
fun encodeString(str: String): String {
    val newString = URLEncoder.encode(str, "Utf-8")
    return newString.replace("+", "%20")
}

/**
 * Both "+" and "%20" decode to a space here.
 */
fun decodeString(str: String): String {
    return URLDecoder.decode(str, "Utf-8")
}

fun getDeviceOsVersion(): String {
    return Build.VERSION.RELEASE
}

/**
 * Avoids repeating the maker's name. For example, manufacturer "Acme" with model "Acme X1" gives
 * "Acme X1", and model "X1" gives "Acme X1". The prefix check is case-sensitive.
 */
fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return if (model.startsWith(manufacturer)) {
        model
    } else {
        String.format("%s %s", manufacturer, model)
    }
}

fun getAndroidDeviceId(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

fun getTimezone(): String {
    val tz = TimeZone.getDefault()
    return tz.id
}

/**
 * The dialog is shown before it is made non-cancelable. The caller must keep the returned
 * reference and dismiss it.
 */
fun showProgressDialog(context: Context, message: String): ProgressDialog {
    val progressDialog = ProgressDialog(context)
    progressDialog.setMessage(message)
    progressDialog.show()
    progressDialog.setCancelable(false)
    return progressDialog
}

fun validateURL(url: String): String {
    return if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
}

/**
 * Falls back to "1.0" only for NameNotFoundException. The !! operators expect appContext and
 * versionName to be non-null.
 */
fun getAppVersion(): String {
    return try {
        MyApplication.appContext?.packageManager?.getPackageInfo(MyApplication.appContext?.packageName!!, 0)?.versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        "1.0"
    }

}

/**
 * lastIndexOf gives -1 when there is no dot, and "> 0" also rejects a dot in the first position,
 * so ".hidden" gives null. "photo.JPG" gives "jpg", and "file." gives an empty string.
 */
fun getExtension(filePath: String?): String? {
    val extension: String?
    val lastIndexOfDot = filePath?.lastIndexOf(".")
    if (lastIndexOfDot != null && lastIndexOfDot > 0) {
        extension = filePath!!.substring(lastIndexOfDot + 1).toLowerCase()
    } else {
        extension = null
    }

    return extension
}

/**
 * Removes every stored key, including "default_language", so the next changeLanglayout seeds "en"
 * again.
 */
fun clearAllData(ctx: Context) {
    val shared = PreferenceManager.getDefaultSharedPreferences(ctx)
    val edit = shared.edit()
    edit.clear()
    edit.commit()
}

// first: the response was an error, second: the error was not handled here
fun <T> handleServerErrors(context: Context, responseServer: ResponseServer<T>): Pair<Boolean, Boolean> {
    // The whole response is logged before any status check.
    LogHelper.write(responseServer.toString())
    // Any status other than 200 counts as an error, including other 2xx codes, which fall through
    // to the else branch.
    if (responseServer.statusCode != 200) {
        // Expects a non-null message on every error response.
        LogHelper.write(responseServer.message!!)
        // Codes 400, 401 and 403 to 407 are handled here and return (true, false). Any other code,
        // such as 402 or 500, returns (true, true) so the caller handles it.
        when (responseServer.statusCode) {
            400 -> {
                // The OK button finishes the screen, which requires context to be an Activity or
                // the cast throws.
                AlertsHelper.showAlert(context, context.getString(R.string.server_problem), context.getString(R.string.ok)) { _, _ ->
                    (context as Activity).finish()
                }
                return Pair(true, false)
            }
            401 -> {
                Toast.makeText(context, context.getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                // Clears the preferences and restarts at the splash screen.
                logout(context)
                return Pair(true, false)
            }
            403 -> {
                AlertsHelper.showAlert(context, context.getString(R.string.unauthorized), context.getString(R.string.ok)) { _, _ ->
                    (context as Activity).finish()
                }
                return Pair(true, false)
            }
            404 -> {
                startUnderMaintenanceActivity(context)
                return Pair(true, false)
            }
            405 -> {
                // The dialog cannot be cancelled, so the only ways out are opening the store page
                // or exiting the process.
                val alertDialog = AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.force_update_message))
                        .setPositiveButton(context.getString(R.string.update)) { _, _ ->
                            openAppInPlayStore(context)
                        }
                        .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                            System.exit(0)
                        }
                        .setCancelable(false)
                        .create()
                alertDialog.show()
                return Pair(true, false)
            }
            406 -> {
                Toast.makeText(context, context.getString(R.string.inactive_school), Toast.LENGTH_LONG).show()
                logout(context)
                return Pair(true, false)
            }
            407 -> {
                Toast.makeText(context, context.getString(R.string.inactive_user), Toast.LENGTH_LONG).show()
                logout(context)
                return Pair(true, false)
            }
            else -> {
                return Pair(true, true)
            }
        }
    }
    return Pair(false, false)
}

/**
 * The clear-task and new-task flags drop the existing back stack, so Back cannot return to screens
 * from before the logout. The new-task flag also lets a non-Activity context start the activity.
 */
fun logout(context: Context) {
    clearAllData(context)
    val intent = Intent(context, SplashScreenActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * Tries the market: scheme first. When no app handles it, the same package id is opened as a web
 * URL.
 */
fun openAppInPlayStore(context: Context) {
    val appPackageName = context.packageName
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
    } catch (anfe: android.content.ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
    }

}

/**
 * The URL is normalised with validateURL first. The "new_window" flag travels as a Boolean extra.
 */
fun openWebPage(url: String, mContext: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(validateURL(url)))
    val b = Bundle()
    b.putBoolean("new_window", true)
    intent.putExtras(b)
    mContext.startActivity(intent)

}

fun startUnderMaintenanceActivity(context: Context) {
    val intent = Intent(context, UnderMaintenanceActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * add keeps earlier fragments in the container and, by default, goes on the back stack.
 */
fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int, addBackStack: Boolean = true) {
    supportFragmentManager?.inTransaction(addBackStack) { add(frameId, fragment) }
}

/**
 * replace removes the current fragment in frameId and, by default, is not added to the back stack.
 */
fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, addBackStack: Boolean = false) {
    supportFragmentManager.inTransaction(addBackStack) { replace(frameId, fragment) }
}

/**
 * commitAllowingStateLoss lets the commit run even after state is saved, but such a change can be
 * lost if the activity is recreated. Back stack entries get an empty name.
 */
inline fun FragmentManager.inTransaction(addBackStack: Boolean, func: FragmentTransaction.() -> FragmentTransaction) {
    if (addBackStack)
        beginTransaction().func().addToBackStack("").commitAllowingStateLoss()
    else
        beginTransaction().func().commitAllowingStateLoss()
}

/**
 * Surrounding spaces are trimmed before matching the platform email pattern.
 */
fun EditText.validateEmail(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this.text.toString().trim()).matches()
}

fun EditText.extractText(): String {
    return this.text.toString().trim()
}

/**
 * Unlike validateEmail, this does not trim, so "  ab" passes a minimum of 4.
 */
fun EditText.minimumLength(length: Int): Boolean {
    val str = this.text.toString()

    return str.length >= length
}

fun List<Any>.listToJsonString(): String {
    val gson = Gson()
    return gson.toJson(this)

}

fun <T> String.jsonToList(typeClass: Class<T>): List<T> {
    val gson = Gson()
    val type = ListOfJson(typeClass)
    return gson.fromJson(this, type)

}

/**
 * Falls back to the generic binary type only when there is no extension. Otherwise the platform
 * map decides.
 */
fun getMimeType(url: String): String {
    val extension = getExtension(url)
    return if ((extension?.length ?: 0) > 0)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    else
        "application/octet-stream"

}

/**
 * Parses into ResponseServer without a type argument, so the response's own type is not known
 * here.
 */
fun String.toResponseServer(): ResponseServer<*> {
    val gson = Gson()
    return gson.fromJson(this, ResponseServer::class.java)
}

/**
 * An error shows white text with a shake animation, and a non-error shows medium grey text.
 */
fun TextView.setError(msg: String, isError: Boolean = true) {
    this.text = msg
    if (isError) {
        this.setTextColor(ContextCompat.getColor(this.context, R.color.white))
        val anim = AnimationUtils.loadAnimation(MyApplication.appContext, R.anim.shake)
        this.startAnimation(anim)
    } else
        this.setTextColor(ContextCompat.getColor(this.context, R.color.medium_grey))
}

/**
 * Uses the device's default locale for day and month names, with a pattern such as weekday,
 * two-digit day, month and four-digit year.
 */
fun Date.toSimpleString(): String {
    val simpleDateFormat = SimpleDateFormat("EEE dd MMM yyyy")
    return simpleDateFormat.format(this)
}

/**
 * Converts between the two JSON libraries by serialising to text and parsing it again.
 */
fun com.google.gson.JsonObject.toJSONObject(): JSONObject {
    return JSONObject(this.toString())
}

fun LinkedTreeMap<String, Any>.toJsonString(): String {
    return Gson().toJson(this, LinkedHashMap::class.java)
}

fun String.toEditable(): Editable {
    return Editable.Factory.getInstance().newEditable(this)
}

fun TextView.changeTextColor(color: Int) {
    this.setTextColor(ContextCompat.getColor(this.context, color))
}

fun View.changeBackgroundColor(color: Int) {
    this.setBackgroundColor(ContextCompat.getColor(this.context, color))
}

/**
 * Resolves the colour with the given context, not the view's own context.
 */
fun View.changeBackgroundTintColor(color: Int, context: Context) {
    this.backgroundTintList = ContextCompat.getColorStateList(context, color)
}

/**
 * Any failure, including a null appContext, is caught and printed, so a missing tone never crashes
 * the caller.
 */
fun playNotificationTone() {
    try {
        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val r = RingtoneManager.getRingtone(MyApplication.appContext!!, notification)
        r.play()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
