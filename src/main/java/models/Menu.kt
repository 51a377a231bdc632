/*
 * One menu entry: a title, an icon as an Int, an optional activity class, and a notification flag
 * that defaults to false.
 */
package models

class Menu(var title: String, var icon: Int, var activityClass: Class<*>?, var hasNotification: Boolean = false)
