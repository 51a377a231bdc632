/*
 * Holds shared string constants in a companion object, so callers use them as Constant.name
 * without creating an instance. The values serve as keys, filter names, language codes and a page
 * address. Nothing here reads or writes them, so how each one is used depends on its callers.
 */
package utils

class Constant {

    companion object {



        /**
         * Every value is a const val, so it is inlined at compile time at each use site, and
         * changing a value means recompiling the code that uses it.
         */
        const val key_token= "sessionToken"
        const val key_last_message_id= "lastMessageID"

        const val key_deviceid="deviceID"
        const val key_device_name ="deviceName"
        const val key_device_os="deviceOS"
        const val key_os_version="osVersion"
        const val key_version="version"
        const val key_pushid="pushID"
        const val key_push_enabled="isPushEnabled"
        const val key_username = "username"
        const val key_userid = "userID"
        const val key_password = "password"
        const val key_email = "username"
        const val key_subject_id="subjectID"
        const val key_trip_id = "tripID"
        const val key_group_id = "groupID"
        const val key_student_id = "studentID"
        const val key_teacher_id="teacherID"
        const val key_class_id="classID"
        const val key_school_branch_id = "schoolBranchID"
        const val key_from_date="fromDate"
        const val  key_message_id ="messageID"
        const val key_message_text="message"

        /**
         * This key differs from key_pushid in both name and value, so the two cannot be swapped
         * for each other.
         */
        const val pushid="push_id"

        const val ON_ADD_MESSAGE_FILTER = "ON_ADD_MESSAGE_FILTER"
        const val ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER ="ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER"
        const val ON_BROADCAST_CHANGE_FILTER="ON_BROADCAST_CHANGE_FILTER"
        const val ON_LAST_MESSAGE_CHANGE_FILTER="ON_LAST_MESSAGE_CHANGE_FILTER"

        const val debug = "debug"
        const val android = "android"

        //Language

        const val default_language = "default_language"

        /**
         * These are lowercase two-letter language codes, the form that java.util.Locale accepts as
         * a language.
         */
        const val  LANG_EN = "en"
        const val LANG_AR = "ar"
        const val LANG_FR = "fr"

        /*
            STRINGS
        */

        const val data_user = "data_user"
        const val data_classes = "data_classes"
        const val data_subjects = "data_subjects"
        const val data_schoolbranches = "data_schoolbranches"
        const val data_social_media = "data_social_media"
        const val data_hasNewMessages="data_has_new_messages"
        const val data_selectedSchoolBranchID="data_selected_school_branch_id"
        const val data_selectedSchoolBranchName="data_selected_school_branch_name"


        const val data_push_enabled="data_push_enabled"


        const val is_logged_in = "is_logged_in"


        /*
            WEBSITE LINKS
        */
        const val URL_PRIVACY_POLICY = "https://portal.example/PrivacyPolicy"


    }
}
