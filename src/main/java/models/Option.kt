/*
 * An id and name pair with an objectId that defaults to "0" when omitted.
 */
package models

class Option(val id: String, val name: String, val objectId: String = "0")
