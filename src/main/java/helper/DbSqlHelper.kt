/*
 * Stores saved broadcasts in SQLite, each a named list of groups scoped to a schoolBranchID. The
 * data sits in two tables, broadcasts and broadcast_groups, linked by
 * broadcast_groups.broadcast_id holding the broadcasts._id. Each data method opens the database,
 * runs its statements and closes it before returning, so no connection is held between calls.
 * Reads rebuild Broadcast objects by running a separate groups query for each broadcast row.
 * Multi-table inserts and deletes run as separate statements with no transaction around them.
 */
package helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.util.ArrayList

import models.Broadcast
import models.Group

/**
 * The database is named obtavel_principal at version 1. The version passed here must rise for
 * onUpgrade to run on existing installs.
 */
class DbSqlHelper(context: Context): SQLiteOpenHelper(context, "obtavel_principal", null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        // sync defaults to 0 and is neither read nor written by any method in this class.
        db?.execSQL("CREATE TABLE broadcasts (_id Integer PRIMARY KEY, "+
                "name TEXT, "+
                "schoolBranchID TEXT, "+
                "sync Integer DEFAULT 0)")

        // online_group_id holds Group.id. broadcast_id has no foreign-key constraint, so a
        // broadcast's groups are removed only by deleteBroadcast's second delete.
        db?.execSQL("CREATE TABLE broadcast_groups (_id Integer PRIMARY KEY, "+
                "online_group_id TEXT, "+
                "broadcast_id Integer, "+
                "type TEXT, " +
                "name TEXT)")
    }

    /**
     * Empty, so raising the version would leave the existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Finds a broadcast by name within a branch. When broadcast_id is given, that row is excluded,
     * so a broadcast never matches its own name. A null name is sent as the text "null". Groups
     * are not loaded, so the result carries an empty list. If several rows match, the last row
     * read is returned.
     */
    fun getBroadcastByName(name:String?,broadcast_id:String?,schoolBranchID:String):Broadcast?{
        val db = this.writableDatabase
        var broadcast: Broadcast? = null
        var cursor : Cursor? = null
        if (broadcast_id == null){
            cursor =db.rawQuery("SELECT * FROM broadcasts where name = ? and schoolBranchID = ? ",arrayOf(name.toString(), schoolBranchID))
        }else{
            cursor =db.rawQuery("SELECT * FROM broadcasts where name = ? and schoolBranchID = ? and _id <> ?",arrayOf(name.toString(), schoolBranchID, broadcast_id))
        }

        if(cursor != null && cursor.moveToFirst()){
            do {
                val broadCastID = cursor.getString(cursor.getColumnIndex("_id"))
                val broadCastName = cursor.getString(cursor.getColumnIndex("name"))
                var groups = ArrayList<Group>()
                broadcast = Broadcast(broadCastID,broadCastName,groups)
            }while (cursor.moveToNext())
        }

        cursor?.close()
        db.close()

        return broadcast
    }

    /**
     * Loads one broadcast with its groups sorted by name. Returns null when no row has that _id in
     * that branch.
     */
    fun getBroadcastById(broadcast_id:String?,schoolBranchID:String):Broadcast?{
        val db = this.writableDatabase
        var broadcast: Broadcast? = null
        var cursor : Cursor? = null
        cursor = db.rawQuery("SELECT * FROM broadcasts where _id = ? and schoolBranchID = ? ",arrayOf(broadcast_id.toString(), schoolBranchID))
        if(cursor != null && cursor.moveToFirst()){
            do {
                var groups = ArrayList<Group>()
                val broadCastID = cursor.getString(cursor.getColumnIndex("_id"))
                val broadCastName = cursor.getString(cursor.getColumnIndex("name"))
                // broadCastID comes from the integer _id column, so it is concatenated as a bare
                // number. This inner query runs while the outer cursor is still open on the same
                // connection.
                var groupCursor =  db.rawQuery("SELECT * FROM broadcast_groups where broadcast_id = "+ broadCastID +" order by name ASC",null)
                if(groupCursor != null && groupCursor.moveToFirst()){
                    do {
                        val groupId = groupCursor.getString(groupCursor.getColumnIndex("online_group_id"))
                        val groupName = groupCursor.getString(groupCursor.getColumnIndex("name"))
                        val type = groupCursor.getString(groupCursor.getColumnIndex("type"))
                        val group = Group()
                        group.id = groupId
                        group.name = groupName
                        group.type = type
                        groups.add(group)
                    }while (groupCursor.moveToNext())
                }
                groupCursor?.close()
                broadcast = Broadcast(broadCastID,broadCastName,groups)
            }while (cursor.moveToNext())
        }
        cursor?.close()
        db.close()
        return broadcast

    }

    /**
     * Inserts the broadcast row first so its new rowid can be stored as broadcast_id on each group
     * row. The result reflects only the broadcast insert; each group insert's rowid is just
     * logged.
     */
    fun addBroadcast(name:String?,groups:ArrayList<Group>,schoolBranchID: String ):Boolean{
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("name",name)
        values.put("schoolBranchID",schoolBranchID)
        val id = db.insert("broadcasts",null,values)
        for (grp in groups){
            val groupValues = ContentValues()
            groupValues.put("online_group_id", grp?.id)
            groupValues.put("type", grp?.type)
            groupValues.put("name", grp?.name)
            groupValues.put("broadcast_id", id)
            var groupRowId = db.insert("broadcast_groups", null, groupValues)
            Log.d("InsertedID - groups","${groupRowId}")

        }
        db.close()
        Log.d("InsertedID- broadcast","${id}")
        // insert returns -1 on failure, so any other rowid counts as success.
        return Integer.parseInt("${id}") != -1
    }

    /**
     * Writes only name and broadcast_id. online_group_id and type stay NULL, so the getters build
     * Groups with a null id and type for this row.
     */
    fun addBroadcastGroup(broadcast_id:String, groupName:String):Boolean{
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("name",groupName)
        values.put("broadcast_id",broadcast_id)
        val id = db.insert("broadcast_groups",null,values)
        db.close()
        Log.d("InsertedID","${id}")
        return Integer.parseInt("${id}") != -1
    }



    /**
     * Deletes the broadcast row and then its group rows. The result is true only if at least one
     * group row was removed, so a broadcast without groups reports false even though its row is
     * gone.
     */
    fun deleteBroadcast(broadcast_id:String):Boolean{
        val db = this.writableDatabase
        db.delete("broadcasts","_id = ?",arrayOf(broadcast_id))
        val deletedGroupRows = db.delete("broadcast_groups", "broadcast_id = ?",arrayOf(broadcast_id))
        db.close()

        return (deletedGroupRows >0)
    }

    /**
     * Removes one group, matched by its online id within the broadcast. Returns true if any row
     * matched.
     */
    fun deleteBroadcastGroup(broadcast_id:String,onlineGroupId:String):Boolean{
        val db = this.writableDatabase
        val res = db.delete("broadcast_groups", "broadcast_id = ? and online_group_id = ?" ,arrayOf(broadcast_id, onlineGroupId))
        db.close()
        return (res >0)
    }

    /**
     * Empties both tables, groups first, and keeps the schema.
     */
    fun truncateAllTables(){
        val db = this.writableDatabase
        db.delete("broadcast_groups",null,null)
        db.delete("broadcasts",null,null)
        db.close()
    }

    /**
     * Changes only the name. Returns true if a row with that _id existed.
     */
    fun updateBroadcastName(broadcast_id:String,name:String):Boolean{
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("name",name)
        val res =db.update("broadcasts",values,"_id = ?",arrayOf(broadcast_id))
        db.close()
        return (res >0)
    }

    /**
     * Lists a branch's broadcasts by name, each with its groups sorted by name. Returns an empty
     * list when the branch has none.
     */
    fun getAllBroadcasts(schoolBranchID: String):ArrayList<Broadcast>{
        val broadcasts = ArrayList<Broadcast>()
        val db = this.readableDatabase
        val cursor= db.rawQuery("SELECT * FROM broadcasts WHERE schoolBranchID = ? order by name ASC",arrayOf(schoolBranchID))
        if(cursor != null && cursor.moveToFirst()){
            do{
                var groups = ArrayList<Group>()
                val broadCastID = cursor.getString(cursor.getColumnIndex("_id"))
                val broadCastName = cursor.getString(cursor.getColumnIndex("name"))
                val groupCursor=db.rawQuery("SELECT * FROM broadcast_groups where broadcast_id = "+ broadCastID +" order by name ASC",null)
                if(groupCursor != null && groupCursor.moveToFirst()){
                    do {
                        val groupId = groupCursor.getString(groupCursor.getColumnIndex("online_group_id"))
                        val groupName = groupCursor.getString(groupCursor.getColumnIndex("name"))
                        val type = groupCursor.getString(groupCursor.getColumnIndex("type"))
                        val group = Group()
                        group.id = groupId
                        group.name = groupName
                        group.type = type
                        groups.add(group)
                    }while (groupCursor.moveToNext())
                }
                groupCursor?.close()
                val broadcast = Broadcast(broadCastID,broadCastName,groups)
                broadcasts?.add(broadcast)

            }while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return broadcasts
    }



}
