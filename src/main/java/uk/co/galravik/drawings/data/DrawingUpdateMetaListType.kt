/*
 * Gson type token for reading a JSON array as a DrawingUpdateMeta list.
 */
package uk.co.galravik.drawings.data

import com.google.gson.reflect.TypeToken

class DrawingUpdateMetaListType : TypeToken<List<DrawingUpdateMeta>>()
