/*
 * Converts per-page annotation data to and from a JSON envelope and folds remote changes into
 * local state. parse reads either a "pages" object keyed by page-number strings or, when that key
 * is absent, treats the whole object as page 1. serialize writes the pages map and also copies
 * page 1's four lists to the top level, so both shapes of reader can load it. threeWayMerge parses
 * the base and server strings, then for each page adds server items found in neither the local
 * page nor the base, and counts them. Local items are never removed; the only change to server
 * items is a renamed label on added pins.
 */
package uk.co.galravik.drawings.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.math.hypot

/**
 * Annotations envelope holding per-page data, with page 1 also exposed at the top level.
 */
data class AnnotationsEnvelope(
    val pages: Map<String, PageAnnotations> = mutableMapOf(),
    val pins: List<PinAnnotation>? = null,
    val texts: List<TextAnnotation>? = null,
    val shapes: List<ShapeAnnotation>? = null,
    val photos: List<PhotoAnnotation>? = null
) {
    companion object {
        private val gson = Gson()

        /**
         * Returns an empty map for null or blank input. If an exception is thrown partway, it is
         * printed and the pages collected so far are returned, so the result can be partial.
         */
        fun parse(jsonStr: String?): Map<Int, PageAnnotations> {
            val result = mutableMapOf<Int, PageAnnotations>()
            if (jsonStr.isNullOrBlank()) return result

            try {
                val jsonObj = gson.fromJson(jsonStr, JsonObject::class.java) ?: return result
                if (jsonObj.has("pages") && jsonObj.get("pages").isJsonObject) {
                    val pagesObj = jsonObj.getAsJsonObject("pages")
                    for ((key, value) in pagesObj.entrySet()) {
                        // Keys that are not integers are skipped, so "2" maps to page 2 while a
                        // key like "cover" is ignored.
                        val pageNum = key.toIntOrNull() ?: continue
                        // A page whose value deserialises to null is left out of the result rather
                        // than stored as empty.
                        val pageData = gson.fromJson(value, PageAnnotations::class.java)?.sanitize()
                        if (pageData != null) {
                            result[pageNum] = pageData
                        }
                    }
                } else {
                    // Fallback legacy format
                    val page1 = gson.fromJson(jsonObj, PageAnnotations::class.java)?.sanitize()
                    if (page1 != null) {
                        result[1] = page1
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        fun serialize(pagesMap: Map<Int, PageAnnotations>): String {
            val pagesByKey = pagesMap.mapKeys { it.key.toString() }
            // When there is no page 1, the top-level lists come from an empty PageAnnotations.
            val page1Objects = pagesMap[1] ?: PageAnnotations()
            val envelope = AnnotationsEnvelope(
                pages = pagesByKey,
                pins = page1Objects.pins,
                texts = page1Objects.texts,
                shapes = page1Objects.shapes,
                photos = page1Objects.photos
            )
            return gson.toJson(envelope)
        }

        /**
         * Three-way structural merge between base (local synced state), serverJson (remote server state),
         * and localPagesMap (current local working state).
         * Returns a Pair of merged pages map and the count of added entries from team.
         */
        fun threeWayMerge(
            baseJson: String?,
            serverJson: String?,
            localPagesMap: Map<Int, PageAnnotations>
        ): Pair<Map<Int, PageAnnotations>, Int> {
            val baseMap = parse(baseJson)
            val serverMap = parse(serverJson)

            // If all three maps are empty, page 1 is still processed, so the result always holds
            // at least one page.
            val allPageNums = (baseMap.keys + serverMap.keys + localPagesMap.keys).let {
                if (it.isEmpty()) setOf(1) else it
            }

            val mergedResult = mutableMapOf<Int, PageAnnotations>()
            var teamMergedCount = 0

            for (pageNum in allPageNums) {
                val basePage = baseMap[pageNum] ?: PageAnnotations()
                val srvPage = serverMap[pageNum] ?: PageAnnotations()
                val locPage = localPagesMap[pageNum]?.deepCopy() ?: PageAnnotations()

                val isServerEmpty = srvPage.pins.isEmpty() && srvPage.texts.isEmpty() && srvPage.shapes.isEmpty() && srvPage.photos.isEmpty()

                // A page with nothing on the server keeps the local page unchanged and adds
                // nothing to the count; the base is not consulted.
                if (isServerEmpty) {
                    mergedResult[pageNum] = locPage
                    continue
                }

                val mergedPins = locPage.pins.toMutableList()
                val mergedTexts = locPage.texts.toMutableList()
                val mergedShapes = locPage.shapes.toMutableList()
                val mergedPhotos = locPage.photos.toMutableList()

                // 1. Pins Merge
                // Resolve label clash when adding new pins originating from a team operator
                fun samePin(a: PinAnnotation, b: PinAnnotation): Boolean {
                    // Two pins match when they lie under 4 units apart, with the same type and a
                    // case-insensitively equal color; for example, (10,10) and (12,13) are
                    // hypot(2,3) ≈ 3.61 apart, so they match.
                    return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) < 4.0 && a.type == b.type && a.color.equals(b.color, ignoreCase = true)
                }

                // Takes the trailing number of the label and tries each higher one until no
                // existing pin has that type. For example, "Pin 3" tries "Pin 4" first, while
                // "Gate" has no digits, so it gets prefix "Gate " and starts at "Gate 2".
                fun nextAvailablePinLabel(label: String, existing: List<PinAnnotation>): String {
                    val regex = Regex("^(.*?)(\\d+)$")
                    val match = regex.find(label)
                    val prefix = match?.groupValues?.get(1) ?: "$label "
                    var num = match?.groupValues?.get(2)?.toIntOrNull() ?: 1
                    num++
                    while (true) {
                        val candidate = "$prefix$num"
                        if (existing.none { it.type.equals(candidate, ignoreCase = true) }) {
                            return candidate
                        }
                        num++
                    }
                }

                for (sPin in srvPage.pins) {
                    val inLocal = mergedPins.any { samePin(it, sPin) }
                    val wasInBase = basePage.pins.any { samePin(it, sPin) }
                    // A server pin that is in the base but missing locally counts as deleted
                    // locally, so it is not restored.
                    if (!inLocal && !wasInBase) {
                        val itemToAdd = sPin.copy()
                        // Avoid duplicate pin labels clash!
                        if (mergedPins.any { it.type.equals(itemToAdd.type, ignoreCase = true) }) {
                            itemToAdd.type = nextAvailablePinLabel(itemToAdd.type, mergedPins)
                        }
                        mergedPins.add(itemToAdd)
                        teamMergedCount++
                    }
                }

                // 2. Texts Merge
                fun sameText(a: TextAnnotation, b: TextAnnotation): Boolean {
                    return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) < 4.0 && a.text == b.text && a.rotation == b.rotation && a.layout == b.layout
                }

                for (sTxt in srvPage.texts) {
                    val inLocal = mergedTexts.any { sameText(it, sTxt) }
                    val wasInBase = basePage.texts.any { sameText(it, sTxt) }
                    // Skip a server text when any local text lies within 8 units of it
                    val overriddenAtSameSpot = mergedTexts.any { hypot((it.x - sTxt.x).toDouble(), (it.y - sTxt.y).toDouble()) < 8.0 }
                    // As with pins, a server text that matches the base but is gone locally stays
                    // gone.
                    if (!inLocal && !wasInBase && !overriddenAtSameSpot) {
                        mergedTexts.add(sTxt.copy())
                        teamMergedCount++
                    }
                }

                // 3. Shapes Merge
                fun sameShape(a: ShapeAnnotation, b: ShapeAnnotation): Boolean {
                    if (a.type != b.type || !a.color.equals(b.color, ignoreCase = true)) return false
                    // Freehand and polygon shapes compare only the point count and the first and
                    // last points, each within 4 units. Null or empty point lists never match, so
                    // such a server shape is always treated as new.
                    if (a.type == "pen" || a.type == "polygon") {
                        val ptsA = a.points ?: return false
                        val ptsB = b.points ?: return false
                        if (ptsA.size != ptsB.size || ptsA.isEmpty()) return false
                        return hypot((ptsA.first().x - ptsB.first().x).toDouble(), (ptsA.first().y - ptsB.first().y).toDouble()) < 4.0 &&
                               hypot((ptsA.last().x - ptsB.last().x).toDouble(), (ptsA.last().y - ptsB.last().y).toDouble()) < 4.0
                    }
                    // All other shape types must match both endpoints, (x, y) and (x2, y2), within
                    // 4 units each.
                    return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) < 4.0 && hypot((a.x2 - b.x2).toDouble(), (a.y2 - b.y2).toDouble()) < 4.0
                }

                for (sShape in srvPage.shapes) {
                    val inLocal = mergedShapes.any { sameShape(it, sShape) }
                    val wasInBase = basePage.shapes.any { sameShape(it, sShape) }
                    if (!inLocal && !wasInBase) {
                        // The shape is copied through a JSON round-trip, so the merged list holds
                        // a separate object from the server's.
                        mergedShapes.add(gson.fromJson(gson.toJson(sShape), ShapeAnnotation::class.java))
                        teamMergedCount++
                    }
                }

                // 4. Photos Merge
                fun samePhoto(a: PhotoAnnotation, b: PhotoAnnotation): Boolean {
                    // Photos use a wider 6-unit radius and match when either the url or the
                    // caption is equal.
                    return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()) < 6.0 && (a.url == b.url || a.caption == b.caption)
                }

                for (sPhoto in srvPage.photos) {
                    val inLocal = mergedPhotos.any { samePhoto(it, sPhoto) }
                    val wasInBase = basePage.photos.any { samePhoto(it, sPhoto) }
                    if (!inLocal && !wasInBase) {
                        mergedPhotos.add(sPhoto.copy())
                        teamMergedCount++
                    }
                }

                // The merged page is built from the local lists plus the appended server items, in
                // that order.
                mergedResult[pageNum] = PageAnnotations(
                    pins = mergedPins,
                    texts = mergedTexts,
                    shapes = mergedShapes,
                    photos = mergedPhotos
                )
            }

            // The count adds up the added pins, texts, shapes and photos over all pages.
            return Pair(mergedResult, teamMergedCount)
        }
    }
}
