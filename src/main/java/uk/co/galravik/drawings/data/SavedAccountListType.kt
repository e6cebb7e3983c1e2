/*
 * Gson type token for reading a JSON array as a SavedAccount list.
 */
package uk.co.galravik.drawings.data

import com.google.gson.reflect.TypeToken

class SavedAccountListType : TypeToken<List<SavedAccount>>()
