// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging): a data message, whose
// key/value pairs MyFirebaseMessagingService reads through `data`.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
