/*
 * Bundles an id, name and group list, and writes either the groups alone or the whole object as
 * JSON.
 */
package models

import com.google.gson.Gson

class Broadcast(val id: String, var name: String, val broadcastGroups: ArrayList<Group>) {

    fun toJSONGroup() : String{
        return Gson().toJson(broadcastGroups)
    }

    fun toJSON() : String{
        return Gson().toJson(this)
    }
}
