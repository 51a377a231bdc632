// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid): the push token that
// SplashScreenActivity stores as "push_id".
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
