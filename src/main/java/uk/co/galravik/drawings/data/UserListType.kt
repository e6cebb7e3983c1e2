/*
 * Gson type token for reading a JSON array as a User list.
 */
package uk.co.galravik.drawings.data

import com.google.gson.reflect.TypeToken

import uk.co.galravik.drawings.model.User

class UserListType : TypeToken<List<User>>()
