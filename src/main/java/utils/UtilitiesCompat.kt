package utils

import android.content.Context
import android.view.View
import android.widget.TextView
import connection.Responses.ResponseServer

/**
 * The other call forms of functions in Utilities.kt. They live in their own file because the same
 * JVM signatures would clash inside UtilitiesKt.
 */

fun Context.getData(key: String): String? = getData(this, key) as String?

fun Context.setData(key: String, value: Any?) = setData(this, key, value)

fun <T> Context.handleServerErrors(responseServer: ResponseServer<T>): Pair<Boolean, Boolean> =
    handleServerErrors(this, responseServer)

fun Context.changeLanglayout() = changeLanglayout(this)

fun View.hideKeyboard() = hideKeyboard(this)

fun Context.clearAllData() = clearAllData(this)

fun String.decodeString(): String = decodeString(this)

fun <T> jsonToList(str: String, typeClass: Class<T>): List<T> = str.jsonToList(typeClass)

fun listToJsonString(list: List<Any>): String = list.listToJsonString()

fun changeTextColor(view: TextView, color: Int) = view.changeTextColor(color)

fun changeBackgroundTintColor(view: View, color: Int, context: Context) = view.changeBackgroundTintColor(color, context)
