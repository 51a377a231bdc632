package net.obtavel.edustaff

/**
 * Shared key string, so code that writes and code that reads it use the same name.
 */
const val ARG_SCHOOLS = "arg_schools"
