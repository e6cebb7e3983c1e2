/*
 * Gson type token for reading a JSON array as a DrawingRecord list.
 */
package uk.co.galravik.drawings.data

import com.google.gson.reflect.TypeToken

import uk.co.galravik.drawings.model.DrawingRecord

class DrawingRecordListType : TypeToken<List<DrawingRecord>>()
