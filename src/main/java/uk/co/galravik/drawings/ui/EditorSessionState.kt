/*
 * Holds the editor's Compose-observable session state (page bitmaps, view transform, tool
 * settings, selection, dialog fields) and the operations that read and edit the annotations of the
 * page being shown. Edits land in activePageAnnotations, either in place or by replacing it;
 * pushUndoSnapshot, performUndo, performRedo and mergeClosedLineLoopIntoPolygon write a copy back
 * into allPagesAnnotations under currentPage. Screen touches are mapped to page coordinates by
 * screenToCanvasCoords before hit testing, snapping and loop detection use them. The geometry
 * helpers feed cloneSelectedElement, which continues a row of same-kind elements and records a
 * smartAlignmentGuide for it. The modal helpers copy an element's fields into the dialog state
 * before a dialog opens.
 */
package uk.co.galravik.drawings.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import uk.co.galravik.drawings.model.CellProperties
import uk.co.galravik.drawings.model.DrawingTool
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PdfTextItem
import uk.co.galravik.drawings.model.PhotoAnnotation
import uk.co.galravik.drawings.model.Point2D
import uk.co.galravik.drawings.model.SelectionManipMode
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.pdf.BlueprintPdfEngine

/** Observable + plain bookkeeping state for the editor session (pages, view, tools, modal). */
internal class EditorSessionState(
    val pdfEngine: BlueprintPdfEngine,
    val baseUrl: String,
    initialAnnotations: Map<Int, PageAnnotations>,
    initialScaleRatio: Double?,
    initialSaveAsName: String,
) {
    /**
     * Page raster: screenToCanvasCoords takes its size as the canvas extent, and
     * openPdfTextReplaceModal passes it to cell detection.
     */
    var bgBitmap by mutableStateOf<Bitmap?>(null)
    var displayBitmap by mutableStateOf<Bitmap?>(null)
    /**
     * Key under which pushUndoSnapshot, undo, redo and polygon merges store the working page in
     * allPagesAnnotations.
     */
    var currentPage by mutableIntStateOf(1)
    var totalPages by mutableIntStateOf(1)
    var currentPdfTextItems by mutableStateOf<List<PdfTextItem>>(emptyList())
    var pdfTextLoadedForPage by mutableIntStateOf(-1)
    /**
     * Its centre, shifted by the pan offsets, is the screen point that maps to the centre of the
     * page bitmap.
     */
    var viewportSize by mutableStateOf(IntSize.Zero)
    /**
     * Per-page annotation store, seeded from initialAnnotations; activePageAnnotations is the
     * working copy for currentPage and is written back here.
     */
    val allPagesAnnotations = mutableStateMapOf<Int, PageAnnotations>().apply { putAll(initialAnnotations) }
    /**
     * Working annotations of the current page. shiftElementBy and cloneSelectedElement change its
     * lists in place, which does not set this state, so those paths increment redrawTrigger; undo,
     * redo and merges assign a new object.
     */
    var activePageAnnotations by mutableStateOf(PageAnnotations())
    /**
     * Incremented after edits, including in-place ones that do not reassign activePageAnnotations.
     */
    var redrawTrigger by mutableIntStateOf(0)

    /**
     * Its top entry is kept equal to the current page, so performUndo restores the entry below it.
     * Example: after snapshots A, B, C, one undo leaves A, B on the stack, shows B and moves C to
     * redoStack.
     */
    val undoStack = mutableStateListOf<PageAnnotations>()
    /**
     * Holds the states popped by undo; any new pushUndoSnapshot empties it.
     */
    val redoStack = mutableStateListOf<PageAnnotations>()

    // View transformations
    var zoomScale by mutableFloatStateOf(1f)
    var initialFitScale by mutableFloatStateOf(1f)
    /**
     * Screen-pixel shift of the page centre away from the viewport centre.
     */
    var panOffsetX by mutableFloatStateOf(0f)
    var panOffsetY by mutableFloatStateOf(0f)
    /**
     * View rotation in degrees; screenToCanvasCoords undoes it, and the photo, pin and text hit
     * tests subtract it from each element's own rotation.
     */
    var rotationAngle by mutableIntStateOf(0)
    /**
     * When set, screenToCanvasCoords negates the x offset after undoing the rotation.
     */
    var mirrorHorizontal by mutableStateOf(false)
    var isFocusMode by mutableStateOf(false)

    // Active drawing configs
    var activeTool by mutableStateOf(DrawingTool.PAN)
    /**
     * Shared drawing colour; opening a pin or plain text for editing overwrites it with that
     * element's colour.
     */
    var drawColorHex by mutableStateOf("#ff3b30") // Red
    var fillShape by mutableStateOf(false)
    var lineWidthPx by mutableFloatStateOf(3f)
    /**
     * "Standard Pin" is the picker label for the base type "Pin"; computeSuggestedPinName and
     * openEditPinForIndex translate between the two.
     */
    var selectedPinBaseType by mutableStateOf("Standard Pin")
    var triangleOrientation by mutableStateOf("0")
    var continuousLineMode by mutableStateOf(false)
    var lastLineEnd by mutableStateOf<Offset?>(null)

    // Ruler & Calibration
    var rulerTotalMeters by mutableStateOf(0.0)
    var scaleRatio by mutableStateOf(initialScaleRatio)
    var isCalibratingScale by mutableStateOf(false)

    // Text State configuration
    var textFontSize by mutableIntStateOf(16)
    var textLayoutMode by mutableStateOf("0")
    var textHasBorder by mutableStateOf(true)
    var textFillColorHex by mutableStateOf("#fef08a") // Yellow

    // Selection
    var selectedElement by mutableStateOf<SelectedElementRef?>(null)
    var selectionManipMode by mutableStateOf(SelectionManipMode.MOVE)

    // Angle snapping and alignment guides
    var angleSnapEnabled by mutableStateOf(true)
    /**
     * Set by cloneSelectedElement to describe the row or column the new clone lines up with.
     */
    var smartAlignmentGuide by mutableStateOf<SmartAlignmentGuide?>(null)

    // Magnifying loupe points
    var loupeScreenPt by mutableStateOf<Offset?>(null)
    var loupeCanvasPt by mutableStateOf<Offset?>(null)

    // Shape currently being drawn
    var inProgressShape by mutableStateOf<ShapeAnnotation?>(null)

    // Highlighted user
    var highlightUserId by mutableStateOf<Int?>(null)

    // Modal visibility toggles
    var showHistoryPanel by mutableStateOf(false)
    var showExportMenu by mutableStateOf(false)
    var showBottomToolsMenu by mutableStateOf(false)

    // Menu dropdown toggles for the bottom toolbar
    var bottomColorMenuExpanded by mutableStateOf(false)
    var bottomWidthMenuExpanded by mutableStateOf(false)
    var bottomPinMenuExpanded by mutableStateOf(false)
    var bottomFontSizeMenuExpanded by mutableStateOf(false)

    // Specialized Dialog controls
    var pendingPinCoords by mutableStateOf<Offset?>(null)
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")

    /**
     * Set by openEditTextForIndex for plain texts together with editingTextIndex; PDF replacement
     * texts go to the replace fields below.
     */
    var pendingTextCoords by mutableStateOf<Offset?>(null)
    var editingTextIndex by mutableStateOf<Int?>(null)
    var textDialogInput by mutableStateOf("")
    var textDialogLayout by mutableStateOf("0")
    var textDialogHasBorder by mutableStateOf(true)
    var textDialogFillBg by mutableStateOf(false)
    var textDialogFillColorHex by mutableStateOf("#fef08a")

    /**
     * Item being edited in the replace modal; its existingAnnotationIndex is non-null when it was
     * rebuilt from a stored replacement text.
     */
    var activeEditPdfTextItem by mutableStateOf<PdfTextItem?>(null)
    var replaceTextInput by mutableStateOf("")
    var replaceFontSize by mutableIntStateOf(12)
    var replaceFontWeight by mutableStateOf("normal")
    var replaceTextColorHex by mutableStateOf("#0000cc")
    var replaceBgTransparent by mutableStateOf(true)
    var replaceBgColorHex by mutableStateOf("#ffffff")
    var replaceHasBorder by mutableStateOf(true)
    var replaceBorderColorHex by mutableStateOf("#0000cc")
    var replaceOrientation by mutableStateOf("0")    // "column" or an angle

    var pendingCalibrationPxDist by mutableStateOf<Double?>(null)
    var calibrationMetersInput by mutableStateOf("1.0")

    var pendingPhotoCoords by mutableStateOf<Offset?>(null)
    var pendingPhotoUri by mutableStateOf<Uri?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<PhotoAnnotation?>(null)

    // Save As Dialog controls
    var showSaveAsDialog by mutableStateOf(false)
    /**
     * Starts from the name given to the session.
     */
    var saveAsNameInput by mutableStateOf(initialSaveAsName)


    // Undo / redo history (at most 50 snapshots)
    fun pushUndoSnapshot() {
        // Both stores get their own deepCopy result rather than the live object that later edits
        // keep changing in place.
        undoStack.add(activePageAnnotations.deepCopy())
        if (undoStack.size > 50) {
            undoStack.removeAt(0)
        }
        // A fresh edit makes the undone states unreachable.
        redoStack.clear()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    }

    fun performUndo() {
        // A single entry is the current state itself, with nothing older to return to.
        if (undoStack.size <= 1) return
        // The current state moves to redoStack so performRedo can bring it back.
        val current = undoStack.removeAt(undoStack.lastIndex)
        redoStack.add(current)

        // The entry below becomes the page; the copy keeps the stack entry untouched by later
        // in-place edits.
        val prev = undoStack.last().deepCopy()
        activePageAnnotations = prev
        allPagesAnnotations[currentPage] = prev.deepCopy()
        // The selected index may now point at a different or missing element.
        selectedElement = null
        redrawTrigger++
    }

    fun performRedo() {
        if (redoStack.isEmpty()) return
        // Pushing it back onto undoStack keeps the rule that the undo top equals the shown page.
        val nextState = redoStack.removeAt(redoStack.lastIndex)
        undoStack.add(nextState)

        val next = nextState.deepCopy()
        activePageAnnotations = next
        allPagesAnnotations[currentPage] = next.deepCopy()
        selectedElement = null
        redrawTrigger++
    }

    /**
     * Inverts the view transform: subtract the panned viewport centre, divide by zoom, rotate by
     * minus rotationAngle, negate x when mirrored, then add half the bitmap size. Example:
     * viewport 1000x800, no pan, zoom 2, no rotation or mirror, bitmap 900x600: screen (600, 400)
     * gives offset (50, 0) and canvas (500, 300); with rotationAngle 90 the offset becomes (0,
     * -50) and the result (450, 250).
     */
    fun screenToCanvasCoords(screenPt: Offset): Offset {
        val centerX = viewportSize.width / 2f + panOffsetX
        val centerY = viewportSize.height / 2f + panOffsetY
        val dx = (screenPt.x - centerX) / zoomScale
        val dy = (screenPt.y - centerY) / zoomScale
        // Negative angle, so the rotation applied for display is undone.
        val rad = (-rotationAngle * PI / 180.0).toFloat()
        val rx = cos(rad) * dx - sin(rad) * dy
        val ry = sin(rad) * dx + cos(rad) * dy
        val mx = if (mirrorHorizontal) -rx else rx
        val my = ry
        // With no bitmap yet, a 900 by 600 canvas is assumed.
        val bmpW = bgBitmap?.width?.toFloat() ?: 900f
        val bmpH = bgBitmap?.height?.toFloat() ?: 600f
        return Offset(bmpW / 2f + mx, bmpH / 2f + my)
    }

    /**
     * Returns a padded world box for the element, or null for an unknown type or an index past its
     * list. Pins, texts and photos use the engine's bounds as given. A circle centred at (100,
     * 100) with edge point (103, 104) has radius 5, raised to 12, plus an 8 margin, giving (80,
     * 80, 120, 120); other shapes get a 10 margin.
     */
    fun getElementBounds(sel: SelectedElementRef): android.graphics.RectF? {
        return when (sel.type) {
            "pin" -> {
                val p = activePageAnnotations.pins.getOrNull(sel.index)
                if (p != null) BlueprintPdfEngine.computePinWorldBounds(p) else null
            }
            "text" -> {
                val t = activePageAnnotations.texts.getOrNull(sel.index)
                if (t != null) BlueprintPdfEngine.computeTextWorldBounds(t) else null
            }
            "photo" -> {
                val ph = activePageAnnotations.photos.getOrNull(sel.index)
                if (ph != null) BlueprintPdfEngine.computePhotoWorldBounds(ph) else null
            }
            "shape" -> {
                val sh = activePageAnnotations.shapes.getOrNull(sel.index)
                if (sh != null) {
                    if (sh.type == "circle") {
                        val r = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(12f)
                        android.graphics.RectF(sh.x - r - 8f, sh.y - r - 8f, sh.x + r + 8f, sh.y + r + 8f)
                    } else {
                        // A line is measured by its points only when it has some; pen and polygon
                        // always take the point branch, and with null points their box collapses
                        // onto (x, y) plus the margin.
                        val usePts = sh.type == "pen" || sh.type == "polygon" || (sh.type == "line" && !sh.points.isNullOrEmpty())
                        val minX = if (usePts) sh.points?.minOfOrNull { it.x } ?: sh.x else minOf(sh.x, sh.x2)
                        val maxX = if (usePts) sh.points?.maxOfOrNull { it.x } ?: sh.x else maxOf(sh.x, sh.x2)
                        val minY = if (usePts) sh.points?.minOfOrNull { it.y } ?: sh.y else minOf(sh.y, sh.y2)
                        val maxY = if (usePts) sh.points?.maxOfOrNull { it.y } ?: sh.y else maxOf(sh.y, sh.y2)
                        android.graphics.RectF(minX - 10f, minY - 10f, maxX + 10f, maxY + 10f)
                    }
                } else null
            }
            else -> null
        }
    }

    /**
     * Normalises to [0, 360) and, when snapping is on, returns the nearest multiple of 45 within 3
     * degrees. Examples: 43 gives 45, 41.9 stays 41.9, and -2 normalises to 358, which falls
     * within 3 of 360 and is returned as 0.
     */
    fun applySoftAngleSnap(rawDeg: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so -2 % 360 is -2; adding 360 and taking %
        // again yields 358.
        val normalized = (rawDeg % 360f + 360f) % 360f
        
        if (!angleSnapEnabled) return normalized
        
        // Snap to cardinals if within 3-degree threshold
        val cardinals = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        for (c in cardinals) {
            if (abs(normalized - c) <= 3f) {
                return if (c == 360f) 0f else c
            }
        }
        return normalized
    }

    /**
     * Builds the shared geometry record for a shape, with kindKey "shape:" plus its type so only
     * shapes of the same type are compared. The width and height floors of 10 or 16 do not widen
     * left and right, so width can exceed right minus left for thin shapes.
     */
    fun getShapeGeometry(sh: ShapeAnnotation, index: Int): ElementGeometry {
        val kindKey = "shape:" + sh.type
        // A circle is stored as centre (x, y) with an edge point (x2, y2); the radius is their
        // distance, at least 10.
        if (sh.type == "circle") {
            val r = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(10f)
            return ElementGeometry(
                ref = SelectedElementRef("shape", index),
                kindKey = kindKey,
                centerX = sh.x,
                centerY = sh.y,
                left = sh.x - r,
                top = sh.y - r,
                right = sh.x + r,
                bottom = sh.y + r,
                width = r * 2f,
                height = r * 2f
            )
        }
        
        val isLineWithPoints = sh.type == "line" && !sh.points.isNullOrEmpty()
        if (sh.type == "pen" || sh.type == "polygon" || isLineWithPoints) {
            // Null points give an empty list, so the box falls back to the single point (x, y).
            val pts = sh.points ?: emptyList()
            val minX = pts.minOfOrNull { it.x } ?: sh.x
            val maxX = pts.maxOfOrNull { it.x } ?: sh.x
            val minY = pts.minOfOrNull { it.y } ?: sh.y
            val maxY = pts.maxOfOrNull { it.y } ?: sh.y
            return ElementGeometry(
                ref = SelectedElementRef("shape", index),
                kindKey = kindKey,
                centerX = (minX + maxX) / 2f,
                centerY = (minY + maxY) / 2f,
                left = minX,
                top = minY,
                right = maxX,
                bottom = maxY,
                width = (maxX - minX).coerceAtLeast(16f),
                height = (maxY - minY).coerceAtLeast(16f)
            )
        }
        
        // Remaining shapes span the box of their two corners in either drag direction.
        val l = minOf(sh.x, sh.x2)
        val r = maxOf(sh.x, sh.x2)
        val t = minOf(sh.y, sh.y2)
        val b = maxOf(sh.y, sh.y2)
        return ElementGeometry(
            ref = SelectedElementRef("shape", index),
            kindKey = kindKey,
            centerX = (l + r) / 2f,
            centerY = (t + b) / 2f,
            left = l,
            top = t,
            right = r,
            bottom = b,
            width = (r - l).coerceAtLeast(16f),
            height = (b - t).coerceAtLeast(16f)
        )
    }

    /**
     * Returns null for an unknown type or an out-of-range index. Pins and photos centre on their
     * stored (x, y) while text centres on its box; kind keys are "pin:" plus the base type, "text"
     * and "photo", and sizes are floored at 32, 24 by 18 and 36 respectively.
     */
    fun getElementGeometry(sel: SelectedElementRef): ElementGeometry? {
        return when (sel.type) {
            "pin" -> {
                val p = activePageAnnotations.pins.getOrNull(sel.index) ?: return null
                val r = BlueprintPdfEngine.computePinWorldBounds(p)
                ElementGeometry(
                    ref = sel,
                    kindKey = "pin:" + p.baseType,
                    centerX = p.x,
                    centerY = p.y,
                    left = r.left,
                    top = r.top,
                    right = r.right,
                    bottom = r.bottom,
                    width = r.width().coerceAtLeast(32f),
                    height = r.height().coerceAtLeast(32f)
                )
            }
            "text" -> {
                val t = activePageAnnotations.texts.getOrNull(sel.index) ?: return null
                val r = BlueprintPdfEngine.computeTextWorldBounds(t)
                ElementGeometry(
                    ref = sel,
                    kindKey = "text",
                    centerX = r.centerX(),
                    centerY = r.centerY(),
                    left = r.left,
                    top = r.top,
                    right = r.right,
                    bottom = r.bottom,
                    width = r.width().coerceAtLeast(24f),
                    height = r.height().coerceAtLeast(18f)
                )
            }
            "photo" -> {
                val ph = activePageAnnotations.photos.getOrNull(sel.index) ?: return null
                val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
                ElementGeometry(
                    ref = sel,
                    kindKey = "photo",
                    centerX = ph.x,
                    centerY = ph.y,
                    left = r.left,
                    top = r.top,
                    right = r.right,
                    bottom = r.bottom,
                    width = r.width().coerceAtLeast(36f),
                    height = r.height().coerceAtLeast(36f)
                )
            }
            "shape" -> {
                val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return null
                getShapeGeometry(sh, sel.index)
            }
            else -> null
        }
    }

    /**
     * Lists every element of the same kind except excludeRef itself. Pins first look for their own
     * base type and, when none exists, take every other pin instead; texts and photos have one
     * kind each.
     */
    fun getAllSameTypeGeometries(excludeRef: SelectedElementRef?, kindKeyOverride: String? = null): List<ElementGeometry> {
        // The override wins; otherwise the kind comes from excludeRef, and when that is null or
        // points at nothing the function returns an empty list at once.
        val targetKind = kindKeyOverride ?: excludeRef?.let { getElementGeometry(it)?.kindKey } ?: return emptyList()
        
        return if (targetKind.startsWith("shape:")) {
            val shapeType = targetKind.removePrefix("shape:")
            activePageAnnotations.shapes.mapIndexedNotNull { i, sh ->
                if (excludeRef != null && excludeRef.type == "shape" && excludeRef.index == i) return@mapIndexedNotNull null
                if (sh.type == shapeType) getShapeGeometry(sh, i) else null
            }
        } else if (targetKind.startsWith("pin:")) {
            val pinBase = targetKind.removePrefix("pin:")
            val sameBase = activePageAnnotations.pins.mapIndexedNotNull { i, p ->
                if (excludeRef != null && excludeRef.type == "pin" && excludeRef.index == i) return@mapIndexedNotNull null
                if (p.baseType == pinBase) getElementGeometry(SelectedElementRef("pin", i)) else null
            }
            // If none of the exact base match, fall back to all pins cross-type
            if (sameBase.isEmpty()) {
                activePageAnnotations.pins.indices.mapNotNull { i ->
                    if (excludeRef != null && excludeRef.type == "pin" && excludeRef.index == i) return@mapNotNull null
                    getElementGeometry(SelectedElementRef("pin", i))
                }
            } else sameBase
        } else if (targetKind == "text") {
            activePageAnnotations.texts.indices.mapNotNull { i ->
                if (excludeRef != null && excludeRef.type == "text" && excludeRef.index == i) return@mapNotNull null
                getElementGeometry(SelectedElementRef("text", i))
            }
        } else if (targetKind == "photo") {
            activePageAnnotations.photos.indices.mapNotNull { i ->
                if (excludeRef != null && excludeRef.type == "photo" && excludeRef.index == i) return@mapNotNull null
                getElementGeometry(SelectedElementRef("photo", i))
            }
        } else {
            emptyList()
        }
    }

    /**
     * Picks the candidate to align with along one axis, comparing centre y when horizontal and
     * centre x otherwise, within maxTol. Returns that row's member nearest the target plus all
     * candidates within 3.5 px of the row, or null.
     */
    fun findBestAxisAlignment(
        targetCx: Float,
        targetCy: Float,
        candidates: List<ElementGeometry>,
        isHorizontal: Boolean,
        maxTol: Float
    ): Pair<ElementGeometry, List<ElementGeometry>>? {
        // Non-finite targets or an empty list give no match.
        if (!targetCx.isFinite() || !targetCy.isFinite() || candidates.isEmpty()) return null
        
        val withinTol = candidates.filter { c ->
            if (!c.centerX.isFinite() || !c.centerY.isFinite()) return@filter false
            if (isHorizontal) abs(c.centerY - targetCy) <= maxTol
            else abs(c.centerX - targetCx) <= maxTol
        }
        if (withinTol.isEmpty()) return null
        
        fun sameLine(a: ElementGeometry, b: ElementGeometry): Boolean {
            return if (isHorizontal) abs(b.centerY - a.centerY) <= 3.5f
            else abs(b.centerX - a.centerX) <= 3.5f
        }
        
        fun score(a: ElementGeometry): Double {
            // The count includes a itself, so peers of 2 or more means at least one other element
            // shares its row.
            val peers = candidates.count { sameLine(it, a) }
            val diffA = if (isHorizontal) abs(a.centerY - targetCy) else abs(a.centerX - targetCx)
            val distA = Math.hypot((a.centerX - targetCx).toDouble(), (a.centerY - targetCy).toDouble())
            // Rows with company get a bonus of 5 plus 0.25 per member up to 10, at most 7.5.
            // Example, target y 100: a lone candidate at y 101 scores about 1000, while one at y
            // 103 in a row of 3 scores (3 - 5.75) * 1000 = -2750 and wins.
            val bonus = if (peers >= 2) (minOf(peers, 10).toDouble() * 0.25) + 5.0 else 0.0
            // The 1000 weight makes axis offset and row bonus decide; straight-line distance only
            // breaks ties.
            return (diffA.toDouble() - bonus) * 1000.0 + distA * 0.001
        }
        
        val bestCandidate = withinTol.minByOrNull { score(it) } ?: return null
        // Peers come from all candidates, not just those within maxTol, so a member can lie up to
        // maxTol plus 3.5 off the target axis.
        val linePeers = candidates.filter { sameLine(it, bestCandidate) }
        val finalBest = linePeers.minByOrNull { 
            Math.hypot((it.centerX - targetCx).toDouble(), (it.centerY - targetCy).toDouble()) 
        } ?: bestCandidate
        
        return Pair(finalBest, linePeers)
    }

    /**
     * Finds the element a clone should step away from: first the nearest earlier entry of the same
     * kind in list order, then, failing that, the same-kind element closest to the current one.
     * Returns null when the kind cannot be resolved or nothing of that kind remains.
     */
    fun findPreviousSameTypeGeometry(
        currentRef: SelectedElementRef?,
        kindKeyOverride: String? = null
    ): ElementGeometry? {
        // Same kind resolution as getAllSameTypeGeometries: override first, else the current
        // element's kindKey.
        val targetKind = kindKeyOverride ?: currentRef?.let { getElementGeometry(it)?.kindKey } ?: return null
        val currentGeo = currentRef?.let { getElementGeometry(it) }
        
        // Select previous in creation order where possible (reversed search from index - 1)
        val prevInArray = if (targetKind.startsWith("shape:")) {
            val shapeType = targetKind.removePrefix("shape:")
            // The scan starts just below the current index when the current element is a shape,
            // else at the last shape; at index 0 the range -1 downTo 0 is empty.
            val startIdx = if (currentRef != null && currentRef.type == "shape") currentRef.index - 1 else activePageAnnotations.shapes.lastIndex
            var found: ElementGeometry? = null
            for (i in startIdx downTo 0) {
                if (i < 0 || i >= activePageAnnotations.shapes.size) continue
                val sh = activePageAnnotations.shapes[i]
                if (sh.type == shapeType) {
                    found = getShapeGeometry(sh, i)
                    break
                }
            }
            found
        } else if (targetKind.startsWith("pin:")) {
            val pinBase = targetKind.removePrefix("pin:")
            val startIdx = if (currentRef != null && currentRef.type == "pin") currentRef.index - 1 else activePageAnnotations.pins.lastIndex
            var found: ElementGeometry? = null
            for (i in startIdx downTo 0) {
                if (i < 0 || i >= activePageAnnotations.pins.size) continue
                val p = activePageAnnotations.pins[i]
                if (p.baseType == pinBase) {
                    found = getElementGeometry(SelectedElementRef("pin", i))
                    break
                }
            }
            // With no earlier pin of the same base, the pin at the highest valid index at or below
            // startIdx is taken whatever its base.
            if (found == null) {
                for (i in startIdx downTo 0) {
                    if (i < 0 || i >= activePageAnnotations.pins.size) continue
                    found = getElementGeometry(SelectedElementRef("pin", i))
                    break
                }
            }
            found
        } else if (targetKind == "text") {
            // All texts share one kind, so only the entry directly before is checked.
            val startIdx = if (currentRef != null && currentRef.type == "text") currentRef.index - 1 else activePageAnnotations.texts.lastIndex
            if (startIdx >= 0 && startIdx < activePageAnnotations.texts.size) {
                getElementGeometry(SelectedElementRef("text", startIdx))
            } else null
        } else if (targetKind == "photo") {
            val startIdx = if (currentRef != null && currentRef.type == "photo") currentRef.index - 1 else activePageAnnotations.photos.lastIndex
            if (startIdx >= 0 && startIdx < activePageAnnotations.photos.size) {
                getElementGeometry(SelectedElementRef("photo", startIdx))
            } else null
        } else {
            null
        }

        if (prevInArray != null) return prevInArray

        // Fallback: search all same-type elements for the closest one to currentGeo
        val all = getAllSameTypeGeometries(currentRef, targetKind)
        if (all.isEmpty()) return null
        return if (currentGeo != null) {
            all.minByOrNull { 
                Math.hypot((it.centerX - currentGeo.centerX).toDouble(), (it.centerY - currentGeo.centerY).toDouble()) 
            }
        } else {
            // Without a current geometry, the last match in list order is returned.
            all.lastOrNull()
        }
    }

    /**
     * Moves an element in place by (dx, dy) in canvas units; an out-of-range index does nothing.
     * It neither snapshots nor redraws, so callers do both.
     */
    fun shiftElementBy(sel: SelectedElementRef, dx: Float, dy: Float) {
        when (sel.type) {
            "pin" -> {
                val p = activePageAnnotations.pins.getOrNull(sel.index) ?: return
                p.x += dx; p.y += dy
            }
            "text" -> {
                val t = activePageAnnotations.texts.getOrNull(sel.index) ?: return
                t.x += dx; t.y += dy
            }
            "photo" -> {
                val ph = activePageAnnotations.photos.getOrNull(sel.index) ?: return
                ph.x += dx; ph.y += dy
            }
            "shape" -> {
                val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return
                if (!sh.points.isNullOrEmpty()) {
                    sh.points?.forEach { pt ->
                        pt.x += dx; pt.y += dy
                    }
                }
                // Both anchor corners move along with any points, keeping the box fields
                // consistent with the outline.
                sh.x += dx; sh.y += dy; sh.x2 += dx; sh.y2 += dy
            }
        }
    }

    /**
     * Duplicates the selected element one step further along the line running from its previous
     * same-kind element, selects the copy, records an alignment guide and pushes an undo snapshot.
     * With no usable previous element the copy goes to the right by the element's width (at least
     * 32) plus 24.
     */
    fun cloneSelectedElement() {
        val sel = selectedElement ?: return
        val curGeo = getElementGeometry(sel) ?: return
        
        val prevGeo = findPreviousSameTypeGeometry(sel, curGeo.kindKey)
        
        // Example: a pin 40 wide gives stepX = 64 and stepY = 0.
        var stepX = curGeo.width.coerceAtLeast(32f) + 24f
        var stepY = 0f
        
        if (prevGeo != null) {
            val rawDx = curGeo.centerX - prevGeo.centerX
            val rawDy = curGeo.centerY - prevGeo.centerY
            val rawDist = Math.hypot(rawDx.toDouble(), rawDy.toDouble()).toFloat()
            
            // A previous element within 6 px, such as one lying on top, leaves the default step.
            if (rawDist >= 6f) {
                // Mostly horizontal: at most 18 vertical and more than 12 horizontal. Example:
                // previous at (100, 100), current at (200, 105) gives stepX 100, the original
                // moves up 5 onto y 100, and the clone lands at (300, 100).
                if (abs(rawDy) <= 18f && abs(rawDx) > 12f) {
                    // Horizontal progression: drag row's Y into perfect horizontal axis line
                    stepX = rawDx
                    stepY = 0f
                    // Offsets up to 0.05 are left alone.
                    if (abs(rawDy) > 0.05f) {
                        shiftElementBy(sel, 0f, -rawDy)
                    }
                } else if (abs(rawDx) <= 18f && abs(rawDy) > 12f) {
                    // Vertical progression: drag row's X into perfect vertical axis line
                    stepX = 0f
                    stepY = rawDy
                    if (abs(rawDx) > 0.05f) {
                        shiftElementBy(sel, -rawDx, 0f)
                    }
                } else {
                    // Diagonal / Arbitrary offset progression
                    stepX = rawDx
                    stepY = rawDy
                }
            }
        }
        
        // Geometry is re-read because the original may have just been shifted.
        val updatedCurGeo = getElementGeometry(sel) ?: curGeo
        
        // Clone the element
        when (sel.type) {
            "pin" -> {
                val p = activePageAnnotations.pins.getOrNull(sel.index)
                if (p != null) {
                    // A label ending in digits has that number incremented: "Pin 9" becomes "Pin
                    // 10" and "A12" becomes "A13". A label without trailing digits is copied as
                    // is; a digit run too long for Int falls back to 1, giving prefix plus 2.
                    val regex = "^(.*?)(\\d+)$".toRegex()
                    val m = regex.find(p.type)
                    val nextType = if (m != null) {
                        val prefix = m.groupValues[1]
                        val num = m.groupValues[2].toIntOrNull() ?: 1
                        prefix + (num + 1)
                    } else p.type
                    
                    activePageAnnotations.pins.add(p.copy(
                        x = p.x + stepX,
                        y = p.y + stepY,
                        type = nextType
                    ))
                    // The clone is appended, so it sits at the last index and becomes the
                    // selection.
                    selectedElement = SelectedElementRef("pin", activePageAnnotations.pins.lastIndex)
                }
            }
            "text" -> {
                val t = activePageAnnotations.texts.getOrNull(sel.index)
                if (t != null) {
                    activePageAnnotations.texts.add(t.copy(
                        x = t.x + stepX,
                        y = t.y + stepY,
                        isPdfReplacement = false
                    ))
                    selectedElement = SelectedElementRef("text", activePageAnnotations.texts.lastIndex)
                }
            }
            "photo" -> {
                val ph = activePageAnnotations.photos.getOrNull(sel.index)
                if (ph != null) {
                    activePageAnnotations.photos.add(ph.copy(
                        x = ph.x + stepX,
                        y = ph.y + stepY
                    ))
                    selectedElement = SelectedElementRef("photo", activePageAnnotations.photos.lastIndex)
                }
            }
            "shape" -> {
                val sh = activePageAnnotations.shapes.getOrNull(sel.index)
                if (sh != null) {
                    activePageAnnotations.shapes.add(sh.copy(
                        x = sh.x + stepX,
                        y = sh.y + stepY,
                        x2 = sh.x2 + stepX,
                        y2 = sh.y2 + stepY,
                        points = sh.points?.map { pt ->
                            Point2D(pt.x + stepX, pt.y + stepY)
                        }?.toMutableList()
                    ))
                    selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
                }
            }
        }
        
        val newSel = selectedElement
        if (newSel != null) {
            val newGeo = getElementGeometry(newSel)
            if (newGeo != null) {
                // A step no more vertical than horizontal, including the default one, is treated
                // as a row.
                val isHoriz = abs(stepY) <= abs(stepX)
                // The clone itself is excluded, while the original stays among the candidates.
                val candidates = getAllSameTypeGeometries(newSel, newGeo.kindKey)
                val match = findBestAxisAlignment(newGeo.centerX, newGeo.centerY, candidates, isHoriz, 4f)
                // Without a row match within 4 px, the guide refers to the original at its
                // possibly shifted position.
                val refGeo = match?.first ?: updatedCurGeo
                val peers = match?.second ?: listOf(updatedCurGeo)
                
                val distNew = Math.hypot(
                    (newGeo.centerX - refGeo.centerX).toDouble(),
                    (newGeo.centerY - refGeo.centerY).toDouble()
                ).toFloat()
                smartAlignmentGuide = SmartAlignmentGuide(
                    prevGeo = refGeo,
                    curCenterX = newGeo.centerX,
                    curCenterY = newGeo.centerY,
                    curLeft = newGeo.left,
                    curTop = newGeo.top,
                    curRight = newGeo.right,
                    curBottom = newGeo.bottom,
                    isHorizontal = isHoriz,
                    isSnapped = true,
                    distancePx = distNew,
                    alignedPeers = peers
                )
            }
        }
        
        // Resets the manipulation mode so the new selection starts in move mode.
        selectionManipMode = SelectionManipMode.MOVE
        // The snapshot follows the clone and the alignment shift, keeping the top of undoStack equal
        // to the page, so one undo removes the clone and restores the original position; it also
        // gives the page map the clone, since shiftElementBy and add changed activePageAnnotations in place.
        pushUndoSnapshot()
        redrawTrigger++
    }

    // Hit-test in canvas coordinates, topmost first: photos, pins, texts, then shapes
    fun findElementAtCoords(pt: Offset): SelectedElementRef? {
        // Tolerance is 24 screen px in canvas units, clamped to 18..44, with zoom floored at 0.25.
        // Examples: zoom 1 gives 24, zoom 0.5 gives 48 clamped to 44, zoom 2 gives 12 raised to
        // 18.
        val hitTol = (24f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 44f)
        
        // 1. Photos
        for (i in activePageAnnotations.photos.indices.reversed()) {
            val ph = activePageAnnotations.photos[i]
            val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
            // The point is rotated around the photo's anchor by its rotation minus the view
            // rotation and then tested against the unrotated bounds widened by the tolerance; pins
            // and texts below use the same test.
            val effRot = ph.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val cos = cos(rad)
            val sin = sin(rad)
            val dx = pt.x - ph.x
            val dy = pt.y - ph.y
            val lx = ph.x + cos * dx - sin * dy
            val ly = ph.y + sin * dx + cos * dy
            val hl = r.left - hitTol; val hr = r.right + hitTol; val ht = r.top - hitTol; val hb = r.bottom + hitTol
            if (lx in hl..hr && ly in ht..hb) return SelectedElementRef("photo", i)
        }

        // 2. Pins & markers
        for (i in activePageAnnotations.pins.indices.reversed()) {
            val p = activePageAnnotations.pins[i]
            val r = BlueprintPdfEngine.computePinWorldBounds(p)
            val effRot = p.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val cos = cos(rad)
            val sin = sin(rad)
            val dx = pt.x - p.x
            val dy = pt.y - p.y
            val lx = p.x + cos * dx - sin * dy
            val ly = p.y + sin * dx + cos * dy
            val hl = r.left - hitTol; val hr = r.right + hitTol; val ht = r.top - hitTol; val hb = r.bottom + hitTol
            if (lx in hl..hr && ly in ht..hb) return SelectedElementRef("pin", i)
        }

        // 3. Texts
        for (i in activePageAnnotations.texts.indices.reversed()) {
            val t = activePageAnnotations.texts[i]
            val r = BlueprintPdfEngine.computeTextWorldBounds(t)
            // PDF replacement texts pivot on their anchor point, other texts on their box centre.
            val pivotX = if (t.isPdfReplacement) t.x else r.centerX()
            val pivotY = if (t.isPdfReplacement) t.y else r.centerY()
            val effRot = t.rotation - rotationAngle
            val rad = (-effRot * PI / 180.0).toFloat()
            val cos = cos(rad)
            val sin = sin(rad)
            val dx = pt.x - pivotX
            val dy = pt.y - pivotY
            val lx = pivotX + cos * dx - sin * dy
            val ly = pivotY + sin * dx + cos * dy
            val hl = r.left - hitTol; val hr = r.right + hitTol; val ht = r.top - hitTol; val hb = r.bottom + hitTol
            if (lx in hl..hr && ly in ht..hb) return SelectedElementRef("text", i)
        }

        // 4. Shapes
        for (i in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[i]
            // Polygons and lines with 3 or more points are tested as closed outlines, including
            // the edge from the last point back to the first; lines with one or two points fall to
            // the straight-line branch.
            if (sh.type == "polygon" || (sh.type == "line" && (sh.points?.size ?: 0) >= 3)) {
                val pts = sh.points ?: continue
                val minX = pts.minOfOrNull { it.x } ?: sh.x
                val maxX = pts.maxOfOrNull { it.x } ?: sh.x2
                val minY = pts.minOfOrNull { it.y } ?: sh.y
                val maxY = pts.maxOfOrNull { it.y } ?: sh.y2
                val pivotX = (minX + maxX) / 2f
                val pivotY = (minY + maxY) / 2f
                // Only the shape's own rotation is undone here; rotationAngle is not subtracted.
                val rad = (-sh.rotation * PI / 180.0).toFloat()
                val cos = cos(rad)
                val sin = sin(rad)
                val dx = pt.x - pivotX
                val dy = pt.y - pivotY
                val lx = pivotX + cos * dx - sin * dy
                val ly = pivotY + sin * dx + cos * dy
                
                // Hit when near an edge or inside the polygon
                val localPt = Offset(lx, ly)
                var hitEdge = false
                for (pIdx in pts.indices) {
                    val next = (pIdx + 1) % pts.size
                    val d = distToSegment(lx, ly, pts[pIdx].x, pts[pIdx].y, pts[next].x, pts[next].y)
                    if (d <= hitTol) { hitEdge = true; break }
                }
                // Inside counts as a hit, so a polygon is selectable anywhere within it, not only
                // near its outline.
                if (hitEdge || isPointInPolygon(localPt, pts)) {
                    return SelectedElementRef("shape", i)
                }
            } else if (sh.type in listOf("line", "arrow", "ruler")) {
                // Straight two-point shapes are hit within tolerance of the segment from (x, y) to
                // (x2, y2), with no rotation applied.
                if (distToSegment(pt.x, pt.y, sh.x, sh.y, sh.x2, sh.y2) <= hitTol) return SelectedElementRef("shape", i)
            } else if (sh.type == "pen") {
                val pts = sh.points ?: continue
                // A pen stroke is an open polyline; with fewer than two points there is no segment
                // to hit.
                for (pIdx in 0 until pts.size - 1) {
                    if (distToSegment(pt.x, pt.y, pts[pIdx].x, pts[pIdx].y, pts[pIdx+1].x, pts[pIdx+1].y) <= hitTol) return SelectedElementRef("shape", i)
                }
            } else if (sh.type == "circle") {
                val r = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                val d = Math.hypot((pt.x - sh.x).toDouble(), (pt.y - sh.y).toDouble()).toFloat()
                // The whole disc plus tolerance counts, not only the ring.
                if (d <= r + hitTol) return SelectedElementRef("shape", i)
            } else {
                // Any other shape is hit inside its corner box widened by the tolerance, after
                // undoing the shape's rotation about the box centre.
                val minX = minOf(sh.x, sh.x2); val maxX = maxOf(sh.x, sh.x2)
                val minY = minOf(sh.y, sh.y2); val maxY = maxOf(sh.y, sh.y2)
                val pivotX = (minX + maxX) / 2f; val pivotY = (minY + maxY) / 2f
                val rad = (-sh.rotation * PI / 180.0).toFloat()
                val cos = cos(rad); val sin = sin(rad)
                val dx = pt.x - pivotX; val dy = pt.y - pivotY
                val lx = pivotX + cos * dx - sin * dy; val ly = pivotY + sin * dx + cos * dy
                if (lx in (minX - hitTol)..(maxX + hitTol) && ly in (minY - hitTol)..(maxY + hitTol)) return SelectedElementRef("shape", i)
            }
        }
        return null
    }

    // Distance from (px, py) to the segment (ax, ay)-(bx, by); a zero-length segment is its start.
    private fun distToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val lenSq = dx * dx + dy * dy
        val t = if (lenSq == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / lenSq).coerceIn(0f, 1f)
        return Math.hypot((px - (ax + t * dx)).toDouble(), (py - (ay + t * dy)).toDouble()).toFloat()
    }

    // Point-in-polygon helper
    private fun isPointInPolygon(pt: Offset, pts: List<Point2D>): Boolean {
        if (pts.size < 3) return false
        var oddNodes = false
        val x = pt.x; val y = pt.y
        var j = pts.size - 1
        for (i in pts.indices) {
            val xi = pts[i].x; val yi = pts[i].y
            val xj = pts[j].x; val yj = pts[j].y
            // The straddle test already skips horizontal edges; the small floor stops the division
            // from exploding on nearly horizontal ones.
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (if (abs(yj - yi) <= 0.00001f) 0.00001f else (yj - yi)) + xi)) {
                oddNodes = !oddNodes
            }
            j = i
        }
        return oddNodes
    }

    // Nearest endpoint of a straight line shape within maxDist.
    fun findNearestLineEndpoint(pt: Offset, maxDist: Float, excludePt: Offset? = null): Offset? {
        var bestPt: Offset? = null
        var bestDist = maxDist
        for (sh in activePageAnnotations.shapes.asReversed()) {
            if (sh.type != "line" || !sh.points.isNullOrEmpty()) continue
            for (ep in listOf(Offset(sh.x, sh.y), Offset(sh.x2, sh.y2))) {
                if (excludePt != null && Math.hypot((ep.x - excludePt.x).toDouble(), (ep.y - excludePt.y).toDouble()) < 3.0) continue
                val d = Math.hypot((pt.x - ep.x).toDouble(), (pt.y - ep.y).toDouble()).toFloat()
                if (d <= bestDist) {
                    bestDist = d
                    bestPt = ep
                }
            }
        }
        return bestPt
    }

    // Intersection of lines p1-p2 and p3-p4 when it lies near both p2 and p3, otherwise p2.
    private fun computeCornerVertex(
        p1: Offset, p2: Offset,
        p3: Offset, p4: Offset,
        maxSnapDist: Float,
    ): Offset {
        // Ends that already meet within 3 px keep p2 unchanged.
        if (Math.hypot((p2.x - p3.x).toDouble(), (p2.y - p3.y).toDouble()) <= 3.0) return p2
        val d1x = p2.x - p1.x
        val d1y = p2.y - p1.y
        val d2x = p4.x - p3.x
        val d2y = p4.y - p3.y
        val denom = d1x * d2y - d1y * d2x
        // Nearly parallel lines have no usable intersection and keep p2.
        if (kotlin.math.abs(denom) > 1e-3f) {
            val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
            val ix = p1.x + t * d1x
            val iy = p1.y + t * d1y
            val distToP2 = Math.hypot((ix - p2.x).toDouble(), (iy - p2.y).toDouble()).toFloat()
            val distToP3 = Math.hypot((ix - p3.x).toDouble(), (iy - p3.y).toDouble()).toFloat()
            if (distToP2 <= maxSnapDist * 1.3f && distToP3 <= maxSnapDist * 1.3f) return Offset(ix, iy)
        }
        return p2
    }

    /**
     * Looks for existing straight lines that, together with the new line from newStartPt to
     * newEndPt, close a loop, and returns their indices with corner vertices. Only plain two-point
     * lines longer than 4 px count, apart from excludeShapeIndex. The new line must be at least 10
     * px long and at least two other lines are needed, so the smallest loop is a triangle.
     */
    fun findClosableLineLoop(
        newStartPt: Offset,
        newEndPt: Offset,
        cornerTol: Float,
        closeTol: Float,
        excludeShapeIndex: Int = -1,
    ): ClosedLineLoopMatch? {
        if (Math.hypot((newEndPt.x - newStartPt.x).toDouble(), (newEndPt.y - newStartPt.y).toDouble()).toFloat() < 10f) return null
        val candidates = mutableListOf<Triple<Int, Offset, Offset>>()
        for (i in activePageAnnotations.shapes.indices.reversed()) {
            if (i == excludeShapeIndex) continue
            val sh = activePageAnnotations.shapes[i]
            if (sh.type != "line" || !sh.points.isNullOrEmpty()) continue
            val pA = Offset(sh.x, sh.y)
            val pB = Offset(sh.x2, sh.y2)
            if (Math.hypot((pB.x - pA.x).toDouble(), (pB.y - pA.y).toDouble()) <= 4.0) continue
            candidates.add(Triple(i, pA, pB))
        }
        if (candidates.size < 2) return null

        var bestChain: List<DirectedSeg>? = null
        var bestScore = Float.MAX_VALUE

        // Depth-first search backwards from the new line's start for a chain of lines that
        // closes back to the new line's end; smaller gaps and longer chains score better.
        fun dfs(chainReversed: List<DirectedSeg>, usedIndices: Set<Int>) {
            // The unjoined start of the latest segment, which the next segment or the closing gap
            // must reach.
            val openStart = chainReversed.last().start
            if (chainReversed.size >= 2) {
                val closeDist = Math.hypot((newEndPt.x - openStart.x).toDouble(), (newEndPt.y - openStart.y).toDouble()).toFloat()
                if (closeDist <= closeTol) {
                    val forwardChain = chainReversed.asReversed()
                    val previewPts = forwardChain.map { it.start } + listOf(newStartPt)
                    // The shoelace test rejects near-flat chains: doubled area over 120 means an
                    // area above 60 square px.
                    if (polygonDoubleArea(previewPts) > 120f) {
                        // Lower is better. Example: a gap of 6 with 3 segments scores 6 - 4.5 =
                        // 1.5, while a gap of 2 with 2 segments scores -1 and wins.
                        val score = closeDist - (forwardChain.size.coerceAtMost(8) * 1.5f)
                        if (score < bestScore) {
                            bestScore = score
                            bestChain = forwardChain
                        }
                    }
                }
            }
            // Chains stop growing at 16 segments, bounding the search.
            if (chainReversed.size >= 16) return
            for ((candIdx, pA, pB) in candidates) {
                if (candIdx in usedIndices) continue
                val dToB = Math.hypot((openStart.x - pB.x).toDouble(), (openStart.y - pB.y).toDouble()).toFloat()
                val dToA = Math.hypot((openStart.x - pA.x).toDouble(), (openStart.y - pA.y).toDouble()).toFloat()
                // Each segment is oriented so its end meets the chain; when both of its ends are
                // within reach, the nearer one is used.
                if (dToB <= cornerTol && dToB <= dToA) {
                    dfs(chainReversed + DirectedSeg(candIdx, pA, pB), usedIndices + candIdx)
                } else if (dToA <= cornerTol) {
                    dfs(chainReversed + DirectedSeg(candIdx, pB, pA), usedIndices + candIdx)
                }
            }
        }

        // Seeds are lines touching the new start. When both ends are within cornerTol and B is
        // nearer, both orientations are tried, since the second test is a separate if.
        for ((candIdx, pA, pB) in candidates) {
            val dEndB = Math.hypot((newStartPt.x - pB.x).toDouble(), (newStartPt.y - pB.y).toDouble()).toFloat()
            val dEndA = Math.hypot((newStartPt.x - pA.x).toDouble(), (newStartPt.y - pA.y).toDouble()).toFloat()
            if (dEndB <= cornerTol && dEndB <= dEndA) {
                dfs(listOf(DirectedSeg(candIdx, pA, pB)), setOf(candIdx))
            }
            if (dEndA <= cornerTol) {
                dfs(listOf(DirectedSeg(candIdx, pB, pA)), setOf(candIdx))
            }
        }

        // Vertices run from the corner at the new line's end, through the corners between chained
        // segments, to the corner at the new start, giving one more vertex than matched segments.
        // vertices[0] and vertices.last() are also passed as the final two arguments.
        val matched = bestChain ?: return null
        val vertices = mutableListOf<Offset>()
        vertices.add(computeCornerVertex(newStartPt, newEndPt, matched.first().start, matched.first().end, cornerTol))
        for (j in 0 until (matched.size - 1)) {
            vertices.add(computeCornerVertex(matched[j].start, matched[j].end, matched[j + 1].start, matched[j + 1].end, cornerTol))
        }
        // The closing corner intersects the last segment with the line from newStartPt to the
        // already adjusted vertices[0].
        vertices.add(computeCornerVertex(matched.last().start, matched.last().end, newStartPt, vertices[0], cornerTol))
        return ClosedLineLoopMatch(matched.map { it.index }, vertices, vertices.last(), vertices[0])
    }

    /**
     * Returns twice the polygon's area by the shoelace sum, made positive so winding order does
     * not matter; a 10 by 10 square gives 200.
     */
    private fun polygonDoubleArea(pts: List<Offset>): Float {
        if (pts.size < 3) return 0f
        var a = 0f
        for (i in pts.indices) {
            val p1 = pts[i]
            val p2 = pts[(i + 1) % pts.size]
            a += (p1.x * p2.y - p2.x * p1.y)
        }
        return kotlin.math.abs(a)
    }

    /**
     * Replaces the loop's lines, and optionally one more shape, with a single polygon through the
     * loop vertices, storing its bounding box in x, y, x2 and y2. Returns the polygon's index.
     * Shapes after a removed index shift down, so stored shape indices may go stale; no undo
     * snapshot is pushed and redrawTrigger is not changed.
     */
    fun mergeClosedLineLoopIntoPolygon(
        loop: ClosedLineLoopMatch,
        colorHex: String,
        filled: Boolean,
        strokeWidth: Float,
        userId: Int?,
        extraShapeIndexToRemove: Int? = null,
    ): Int {
        // A set, so an extra index already in the loop is removed once.
        val toRemove = (loop.shapeIndices + listOfNotNull(extraShapeIndexToRemove)).toSet()
        val remaining = activePageAnnotations.shapes.filterIndexed { i, _ -> i !in toRemove }.toMutableList()
        val pts = loop.vertices.map { Point2D(it.x, it.y) }.toMutableList()
        remaining.add(
            ShapeAnnotation(
                type = "polygon",
                x = pts.minOfOrNull { it.x } ?: 0f,
                y = pts.minOfOrNull { it.y } ?: 0f,
                x2 = pts.maxOfOrNull { it.x } ?: 0f,
                y2 = pts.maxOfOrNull { it.y } ?: 0f,
                points = pts,
                color = colorHex,
                fill = filled,
                lineWidth = strokeWidth,
                userId = userId,
            )
        )
        // Assigning a copied page sets the observable state, unlike the in-place edits elsewhere.
        activePageAnnotations = activePageAnnotations.copy(shapes = remaining)
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        return activePageAnnotations.shapes.lastIndex
    }

    /**
     * Hit-tests the PDF's own text runs in canvas units. The point is turned into the run's frame,
     * with origin at (x, y) and the text spanning 0..width horizontally and -fontHeight..0
     * vertically, padded 28 on all sides. Among hits, the run whose box centre is nearest wins; on
     * a tie the run later in the list wins.
     */
    fun findPdfTextItemAtCoords(pt: Offset): PdfTextItem? {
        var closest: PdfTextItem? = null
        var minDist = Float.MAX_VALUE
        for (item in currentPdfTextItems.asReversed()) {
            val dx = pt.x - item.x
            val dy = pt.y - item.y
            val angle = -item.angleRad
            val cos = cos(angle)
            val sin = sin(angle)
            val localX = cos * dx - sin * dy
            val localY = sin * dx + cos * dy
            val pad = 28f
            if (localX in -pad..(item.width + pad) && localY in -item.fontHeight - pad..pad) {
                // Priority calculation distance from center
                val distToCenter = Math.hypot((localX - item.width / 2f).toDouble(), (localY + item.fontHeight / 2f).toDouble()).toFloat()
                if (distToCenter < minDist) {
                    minDist = distToCenter
                    closest = item
                }
            }
        }
        return closest
    }

    // Specialized Modal state triggers
    fun openPdfTextReplaceModal(item: PdfTextItem) {
        val bmp = bgBitmap
        val props = item.cellProps ?: run {
            bmp?.let { pdfEngine.detectCellProperties(it, item) }
        }
        item.cellProps = props
        
        activeEditPdfTextItem = item
        replaceTextInput = item.str
        // The field only offers sizes from 6 to 64.
        replaceFontSize = item.fontSize.coerceIn(6, 64)
        replaceFontWeight = item.fontWeight
        replaceTextColorHex = props?.textColor ?: "#0000cc"
        // A "transparent" background is shown as white in the colour field; transparency itself is
        // carried by replaceBgTransparent.
        replaceBgColorHex = if (props?.bgColor == "transparent") "#ffffff" else (props?.bgColor ?: "#ffffff")
        
        // New replacements default to a transparent background; existing ones keep theirs
        replaceBgTransparent = if (item.existingAnnotationIndex != null) {
            (props?.bgColor == "transparent")
        } else {
            true
        }
        
        replaceHasBorder = props?.hasBorder ?: true
        replaceBorderColorHex = props?.borderColor ?: "#ff3b30"
        // Orientation is either "column" or the angle in degrees as text.
        replaceOrientation = if (item.layout == "column") "column" else item.angleDeg.toString()
    }

    /**
     * Suggests the next numbered label for a pin base type. The newest pin of that base, or whose
     * label starts with it, that ends in digits supplies the prefix, else "<base> " is used; the
     * result is that prefix plus one more than the highest number found. Example: "Pin 1" and "Pin
     * 3" give "Pin 4".
     */
    fun computeSuggestedPinName(baseType: String): String {
        val base = if (baseType == "Standard Pin") "Pin" else baseType
        var activePrefix = "$base "
        val regex = "^(.*?)(\\d+)$".toRegex()
        for (p in activePageAnnotations.pins.asReversed()) {
            if (p.baseType == base || p.type.startsWith(base)) {
                val m = regex.find(p.type)
                if (m != null) {
                    activePrefix = m.groupValues[1]
                    break
                }
            }
        }
        var maxNum = 0
        for (p in activePageAnnotations.pins) {
            // Only labels that are the prefix (any case) followed by an integer count; "Pin 3a" is
            // ignored.
            if (p.type.startsWith(activePrefix, ignoreCase = true)) {
                val numPart = p.type.substring(activePrefix.length).toIntOrNull()
                if (numPart != null && numPart > maxNum) maxNum = numPart
            }
        }
        return "$activePrefix${maxNum + 1}"
    }

    /**
     * Starts a new pin at the given canvas point with a suggested name and an empty custom name.
     */
    fun preparePinPlacement(coords: Offset) {
        editingPinIndex = null
        suggestedPinName = computeSuggestedPinName(selectedPinBaseType)
        customPinNameInput = ""
        pendingPinCoords = coords
    }

    fun openEditPinForIndex(idx: Int) {
        val existing = activePageAnnotations.pins.getOrNull(idx) ?: return
        editingPinIndex = idx
        // Maps the stored base "Pin" back to the picker label, the reverse of
        // computeSuggestedPinName.
        selectedPinBaseType = if (existing.baseType == "Pin") "Standard Pin" else existing.baseType
        suggestedPinName = existing.type
        customPinNameInput = existing.type
        drawColorHex = existing.color
        pendingPinCoords = Offset(existing.x, existing.y)
    }

    /**
     * Reopens a stored text: replacement texts go through openPdfTextReplaceModal, plain texts
     * fill the text-dialog fields and drawColorHex. An out-of-range index does nothing.
     */
    fun openEditTextForIndex(idx: Int) {
        val existing = activePageAnnotations.texts.getOrNull(idx) ?: return
        if (existing.isPdfReplacement) {
            // PDF replacement texts reopen in the replace modal. The item is rebuilt with
            // fontHeight equal to fontSize, with existingAnnotationIndex set so the modal
            // keeps the stored background choice rather than defaulting to transparent, and with
            // the stored colours, border and box as its cell, so none is detected anew.
            openPdfTextReplaceModal(
                PdfTextItem(
                    str = existing.text,
                    x = existing.x,
                    y = existing.y,
                    width = existing.origWidth,
                    fontSize = existing.fontSize,
                    fontHeight = existing.fontSize.toFloat(),
                    fontWeight = existing.fontWeight,
                    angleDeg = existing.rotation,
                    origRotation = existing.origRotation,
                    layout = existing.layout,
                    existingAnnotationIndex = idx,
                    cellProps = CellProperties(
                        bgColor = existing.bgColor ?: "transparent",
                        textColor = existing.color,
                        hasBorder = existing.hasBorder,
                        borderColor = existing.borderColor ?: existing.color,
                        borderWidth = existing.borderWidth,
                        boxLeft = existing.boxLeft,
                        boxRight = existing.boxRight,
                        boxTop = existing.boxTop,
                        boxBottom = existing.boxBottom
                    )
                )
            )
        } else {
            editingTextIndex = idx
            textDialogInput = existing.text
            textDialogLayout = if (existing.layout == "column") "column" else existing.rotation.toString()
            textDialogHasBorder = existing.hasBorder
            // A background counts as filled only when non-blank and not "transparent"; otherwise
            // textDialogFillColorHex keeps its earlier value.
            textDialogFillBg = !existing.bgColor.isNullOrBlank() && existing.bgColor != "transparent"
            // bgColor is non-null here, since the fill flag was derived from it being non-blank.
            if (textDialogFillBg) textDialogFillColorHex = existing.bgColor!!
            
            textFontSize = existing.fontSize
            drawColorHex = existing.color
            pendingTextCoords = Offset(existing.x, existing.y)
        }
    }

    /**
     * Fills the photo dialog from a stored photo and clears pendingPhotoUri, so the dialog starts
     * without a newly picked image.
     */
    fun openEditPhotoForIndex(idx: Int) {
        val existing = activePageAnnotations.photos.getOrNull(idx) ?: return
        editingPhotoIndex = idx
        photoCaptionInput = existing.caption
        pendingPhotoUri = null
        pendingPhotoCoords = Offset(existing.x, existing.y)
    }

    /**
     * Chooses the source to load a photo from, in this order: the override URI, an existing local
     * file, an http or https URL as given, a content or file URI parsed as Uri, an existing file
     * at the URL path, and finally the URL joined onto baseUrl. Example: "/img/p.jpg" with no such
     * local file becomes baseUrl + "/img/p.jpg".
     */
    fun resolvePhotoModel(photoAnn: PhotoAnnotation?, overrideUri: Uri? = null): Any {
        if (overrideUri != null) return overrideUri
        if (photoAnn == null) return ""
        val local = photoAnn.localPath
        if (!local.isNullOrBlank()) {
            val lf = File(local)
            if (lf.exists()) return lf
        }

        val rawUrl = photoAnn.url.trim()
        if (rawUrl.isBlank()) return ""

        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) return rawUrl

        if (rawUrl.startsWith("content://") || rawUrl.startsWith("file://")) return Uri.parse(rawUrl)

        // Runs after the scheme checks, so only scheme-less paths that exist on the device are
        // returned as files.
        val file = File(rawUrl)
        if (file.exists()) return file

        // trimStart removes every leading slash, so exactly one slash joins the two parts.
        return baseUrl + "/" + rawUrl.trimStart('/')
    }

}
