/*
 * Holds the pins, texts, shapes and photos drawn on one PDF page, each kept in its own mutable
 * list. sanitize builds a new PageAnnotations from the current lists. It drops null lists and null
 * entries, sets non-finite numbers to 0 or a default, and replaces null or blank strings with
 * fixed defaults. deepCopy just returns sanitize's result, so a copy also carries these
 * replacements.
 */
package uk.co.galravik.drawings.model

/**
 * Comprehensive container for all marks and annotations on a single PDF page.
 * This class is designed to store all data needed to reconstruct the annotation layer.
 */
data class PageAnnotations(
    val pins: MutableList<PinAnnotation> = mutableListOf(),
    val texts: MutableList<TextAnnotation> = mutableListOf(),
    val shapes: MutableList<ShapeAnnotation> = mutableListOf(),
    val photos: MutableList<PhotoAnnotation> = mutableListOf()
) {
    /**
     * Validates and cleanses the data to prevent potential parsing/rendering crashes
     * caused by corrupted or incomplete data. Null lists and null entries are tolerated.
     */
    fun sanitize(): PageAnnotations {
        // Each list is cast to a list of nullable elements so that null entries can be dropped
        // with mapNotNull. If the list is null, the result is a new empty mutable list. Texts are
        // rebuilt through the constructor rather than copy, so any field not passed gets its
        // default value. A fontSize outside 4..200, such as 250, becomes 16, while 200 is kept.
        // rotation and origRotation are passed through unchecked.
        return PageAnnotations(
            pins = (pins as? List<PinAnnotation?>)?.mapNotNull { pin ->
                if (pin == null) return@mapNotNull null
                // copy keeps every pin field that is not listed. scale must be finite and above
                // zero, so 0 or -2 becomes 1 and 1.5 stays. A null type becomes "Pin 1", but a
                // blank type is kept as it is. baseType and color are replaced when blank as well
                // as when null.
                pin.copy(
                    x = if (pin.x.isFinite()) pin.x else 0f,
                    y = if (pin.y.isFinite()) pin.y else 0f,
                    type = pin.type ?: "Pin 1",
                    baseType = pin.baseType?.takeIf { it.isNotBlank() } ?: "Pin",
                    color = pin.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
                    scale = if (pin.scale.isFinite() && pin.scale > 0f) pin.scale else 1f,
                    rotation = if (pin.rotation.isFinite()) pin.rotation else 0f
                )
            }?.toMutableList() ?: mutableListOf(),
            texts = (texts as? List<TextAnnotation?>)?.mapNotNull { text ->
                if (text == null) return@mapNotNull null
                // Remaining properties are reset to their defaults
                TextAnnotation(
                    x = if (text.x.isFinite()) text.x else 0f,
                    y = if (text.y.isFinite()) text.y else 0f,
                    text = text.text ?: "",
                    color = text.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
                    bgColor = text.bgColor ?: "transparent",
                    hasBorder = text.hasBorder,
                    borderColor = text.borderColor ?: "#ff3b30",
                    borderWidth = if (text.borderWidth.isFinite() && text.borderWidth > 0f) text.borderWidth else 3f,
                    fontSize = if (text.fontSize in 4..200) text.fontSize else 16,
                    fontWeight = text.fontWeight?.takeIf { it.isNotBlank() } ?: "bold",
                    fontFamily = text.fontFamily?.takeIf { it.isNotBlank() } ?: "Outfit, sans-serif",
                    rotation = text.rotation,
                    origRotation = text.origRotation,
                    layout = text.layout?.takeIf { it.isNotBlank() } ?: "0",
                    isPdfReplacement = text.isPdfReplacement,
                    origWidth = if (text.origWidth.isFinite()) text.origWidth else 80f,
                    boxLeft = if (text.boxLeft.isFinite()) text.boxLeft else -8f,
                    boxRight = if (text.boxRight.isFinite()) text.boxRight else 88f,
                    boxTop = if (text.boxTop.isFinite()) text.boxTop else -21f,
                    boxBottom = if (text.boxBottom.isFinite()) text.boxBottom else 5f,
                    userId = text.userId
                )
            }?.toMutableList() ?: mutableListOf(),
            shapes = (shapes as? List<ShapeAnnotation?>)?.mapNotNull { shape ->
                if (shape == null) return@mapNotNull null
                // lineWidth only needs to be finite and at least zero, so 0 is kept and -1 becomes
                // 3. A null points list stays null and is not replaced by an empty list.
                shape.copy(
                    type = shape.type?.takeIf { it.isNotBlank() } ?: "line",
                    x = if (shape.x.isFinite()) shape.x else 0f,
                    y = if (shape.y.isFinite()) shape.y else 0f,
                    x2 = if (shape.x2.isFinite()) shape.x2 else 0f,
                    y2 = if (shape.y2.isFinite()) shape.y2 else 0f,
                    points = (shape.points as? List<Point2D?>)?.mapNotNull { p ->
                        if (p == null) return@mapNotNull null
                        // Null points are dropped, and a point with a NaN or infinite coordinate
                        // keeps its place with that coordinate set to 0.
                        p.copy(
                            x = if (p.x.isFinite()) p.x else 0f,
                            y = if (p.y.isFinite()) p.y else 0f
                        )
                    }?.toMutableList(),
                    color = shape.color?.takeIf { it.isNotBlank() } ?: "#ff3b30",
                    orientation = shape.orientation?.takeIf { it.isNotBlank() } ?: "0",
                    rotation = if (shape.rotation.isFinite()) shape.rotation else 0f,
                    lineWidth = if (shape.lineWidth.isFinite() && shape.lineWidth >= 0f) shape.lineWidth else 3f
                )
            }?.toMutableList() ?: mutableListOf(),
            photos = (photos as? List<PhotoAnnotation?>)?.mapNotNull { photo ->
                if (photo == null) return@mapNotNull null
                // A null url or caption becomes an empty string. scale follows the same rule as
                // for pins.
                photo.copy(
                    x = if (photo.x.isFinite()) photo.x else 0f,
                    y = if (photo.y.isFinite()) photo.y else 0f,
                    url = photo.url ?: "",
                    caption = photo.caption ?: "",
                    scale = if (photo.scale.isFinite() && photo.scale > 0f) photo.scale else 1f,
                    rotation = if (photo.rotation.isFinite()) photo.rotation else 0f
                )
            }?.toMutableList() ?: mutableListOf()
        )
    }

    /**
     * Returns a deep copy of the annotations.
     */
    fun deepCopy(): PageAnnotations {
        // The result is a normalized copy, not an exact one: an x of NaN comes back as 0, and null
        // entries are gone. The four lists and each shape's points list are new objects.
        return sanitize()
    }
}
