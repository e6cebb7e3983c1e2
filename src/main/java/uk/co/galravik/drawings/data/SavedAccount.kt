package uk.co.galravik.drawings.data

/**
 * A saved server + credentials pair.
 */
data class SavedAccount(val serverUrl: String, val email: String, val password: String, val userName: String = "")
