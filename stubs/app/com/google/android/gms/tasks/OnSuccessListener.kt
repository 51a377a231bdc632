// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), the
// callback of a Task; SplashScreenActivity passes it as a lambda.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
