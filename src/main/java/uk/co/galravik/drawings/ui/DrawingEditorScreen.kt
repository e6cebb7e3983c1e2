/*
 * Runs the editor for one drawing: a session object made per drawing holds all editor state, and
 * the composables here read it to draw and write it from gestures and panels. Effects keyed on the
 * session load each page's bitmap, page count and PDF text, fit the page to the viewport, and
 * merge newer server annotations into the session. Canvas touches go through canvasTap or
 * dragStart, dragMove and dragEnd, which map screen points to page coordinates and edit the
 * working page's annotation lists in place. Finished edits go through commit, and storePage copies
 * the working page back into the all-pages map before paging, saving, exporting or merging.
 */
package uk.co.galravik.drawings.ui

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.DrawingTool
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PhotoAnnotation
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.PinCatalog
import uk.co.galravik.drawings.model.Point2D
import uk.co.galravik.drawings.model.SelectionManipMode
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.model.StorageSyncState
import uk.co.galravik.drawings.model.TextAnnotation
import uk.co.galravik.drawings.pdf.BlueprintPdfEngine

/**
 * Slate is the screen and active-tool background, Bar the surface of bars and panels, Amber marks
 * active choices and guides, and Ink is the default text and icon colour.
 */
private val Slate = Color(0xFF0F172A)
private val Bar = Color(0xFF1E293B)
private val Amber = Color(0xFFF59E0B)
private val Ink = Color(0xFFE2E8F0)

/**
 * Colour choices as display name and lowercase hex; ColorRow shows them in this order, uses the
 * name as each swatch's accessibility label and hands back the hex.
 */
private val Palette = listOf(
    "Red" to "#ff3b30", "Orange" to "#ff9500", "Yellow" to "#ffcc00", "Green" to "#34c759",
    "Blue" to "#007aff", "Purple" to "#af52de", "Black" to "#000000", "White" to "#ffffff",
)
/**
 * Tools that create a shape by dragging: dragStart ignores every other tool except SELECT, and
 * ToolOptions offers line width only for these.
 */
private val DrawTools = setOf(
    DrawingTool.PEN, DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RECT,
    DrawingTool.CIRCLE, DrawingTool.TRIANGLE, DrawingTool.RULER,
)
/**
 * Quarter turns in degrees, kept as strings; used for triangle orientation and, with "column"
 * added, for text layouts.
 */
private val Angles = listOf("0", "90", "180", "270")

/** Editor for one drawing: page view, tools, dialogs and save/export actions. */
@Composable
fun DrawingEditorScreen(drawing: DrawingRecord, viewModel: DrawingsViewModel) {
    // One session per opened drawing; a save replaces the record but keeps its localId.
    val s = remember(drawing.localId) {
        // Built once per localId from the record's serialized annotations and scale, with the
        // save-as name prefilled.
        EditorSessionState(
            viewModel.pdfEngine,
            viewModel.apiClient.baseUrl,
            AnnotationsEnvelope.parse(drawing.annotationsData),
            drawing.scaleRatio,
            "${drawing.name} (copy)",
        )
    }
    val engine = viewModel.pdfEngine
    val scope = rememberCoroutineScope()
    // Set by the page effect when the page could not be rendered or only a placeholder came back;
    // it starts false for each drawing.
    var pageFailed by remember(drawing.localId) { mutableStateOf(false) }
    // A save or a refresh hands a newer server record: its marks join the session's, merged against
    // the annotations of the record the session last took, so a teammate's marks are not lost. A
    // record with edits not yet on the server holds only this phone's own marks and is not taken.
    var takenAnnotations by remember(drawing.localId) { mutableStateOf(drawing.annotationsData) }
    // Re-runs whenever the record's annotation string changes; on the first run the string equals
    // takenAnnotations, so nothing happens.
    LaunchedEffect(s, drawing.annotationsData) {
        // Skipped for the string already taken and for any record whose sync state is not
        // DOWNLOADED.
        if (drawing.annotationsData == takenAnnotations || drawing.syncState != StorageSyncState.DOWNLOADED) return@LaunchedEffect
        // The working page goes into the map first, so the merge sees its unsaved marks.
        storePage(s)
        // The last taken string is the base, the new record the second side and the session's
        // pages the third; only the first part of the result, the merged page map, is used.
        val merged = AnnotationsEnvelope.threeWayMerge(takenAnnotations, drawing.annotationsData, s.allPagesAnnotations).first
        // putAll replaces the pages present in the merge result and leaves any other page of the
        // session as it was.
        s.allPagesAnnotations.putAll(merged)
        // The visible page is reloaded from the merge as a copy, so later edits do not touch the
        // map entry until storePage.
        s.activePageAnnotations = merged[s.currentPage]?.deepCopy() ?: PageAnnotations()
        // The top of the history stays the live state.
        if (s.undoStack.isNotEmpty()) s.undoStack[s.undoStack.lastIndex] = s.activePageAnnotations.deepCopy()
        // Recorded so the same record is not merged twice and the next merge uses it as its base.
        takenAnnotations = drawing.annotationsData
        s.redrawTrigger++
    }

    // Keyed on the page number: changing page cancels a load still running for the old page and
    // starts this one.
    LaunchedEffect(s, s.currentPage) {
        val page = s.currentPage
        // The working page is a copy of the stored one; storePage writes it back.
        s.activePageAnnotations = s.allPagesAnnotations[page]?.deepCopy() ?: PageAnnotations()
        s.selectedElement = null
        // History is per page; its first entry mirrors the page as loaded.
        s.undoStack.clear()
        s.redoStack.clear()
        s.undoStack.add(s.activePageAnnotations.deepCopy())
        // A null path becomes an empty path here rather than an exception.
        val file = File(drawing.localFilePath.orEmpty())
        // The page count is read once for a PDF; a count above 1 is taken as already known, and an
        // unreadable file counts as one page.
        if (drawing.isPdf && s.totalPages <= 1) {
            // Opening the document is blocking work, so it runs on the IO dispatcher; use closes
            // it after the count is read.
            s.totalPages = withContext(Dispatchers.IO) {
                runCatching { PDDocument.load(file).use { it.numberOfPages } }.getOrDefault(1)
            }
        }
        // Cancellation is rethrown, so a load abandoned by a page change ends the effect instead
        // of showing the placeholder; any other exception counts as a failed page.
        val rendered = try {
            engine.loadBlueprintPage(file, page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A 1200 by 800 placeholder stands in when nothing was rendered, so the canvas still has a
        // page to draw on.
        s.bgBitmap = rendered?.bitmap ?: engine.createArchitecturalBlueprintFallback(1200, 800)
        // The warning shows both for an exception and for a page the engine replaced with its own
        // placeholder.
        pageFailed = rendered == null || rendered.isFallback
        // Bitmap and annotations have both changed, so the canvas is asked to redraw.
        s.redrawTrigger++
        if (drawing.isPdf && rendered != null && s.pdfTextLoadedForPage != page) {
            // Text positions come in PDF points while the canvas is in bitmap pixels.
            val k = if (rendered.widthPt > 0f) rendered.bitmap.width / rendered.widthPt else 1f
            // Example: a page 600 pt wide rendered 2400 px wide gives k = 4, so an item at x = 100
            // pt moves to 400 px and a 10 pt font becomes 40.
            s.currentPdfTextItems = engine.extractPdfTextItemsAsync(file, page).map {
                it.copy(x = it.x * k, y = it.y * k, width = it.width * k, fontHeight = it.fontHeight * k,
                    fontSize = (it.fontSize * k).roundToInt())
            }
            // Guards against extracting this page's text twice in a row; the EDIT_PDF_TEXT hint
            // compares it with the current page.
            s.pdfTextLoadedForPage = page
        }
    }
    // Fit the page when it loads and once the viewport is first measured.
    LaunchedEffect(s.bgBitmap, s.viewportSize != IntSize.Zero) {
        val b = s.bgBitmap ?: return@LaunchedEffect
        val v = s.viewportSize
        if (v == IntSize.Zero) return@LaunchedEffect
        // Scale that shows the whole bitmap: a 1080 by 1600 viewport and a 1200 by 800 bitmap give
        // min(0.9, 2.0) = 0.9, so the width limits it.
        s.initialFitScale = minOf(v.width / b.width.toFloat(), v.height / b.height.toFloat())
        s.zoomScale = s.initialFitScale
        // Zero pan puts the bitmap centre at the viewport centre, which is where the canvas draws
        // it.
        s.panOffsetX = 0f
        s.panOffsetY = 0f
    }

    // The picked image is copied into app storage; f is null when nothing was picked or the copy
    // gave no file.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val f = uri?.let { viewModel.localStore.copyPhotoUriToLocalStorage(it) }
        if (f != null) {
            // Setting the URI, with the coordinates set by the photo tap, is what opens the
            // add-photo panel.
            s.pendingPhotoUri = Uri.fromFile(f)
        } else {
            // Clearing the coordinates ends the pending placement; a cancelled pick stays silent
            // and only a failed copy shows a banner.
            s.pendingPhotoCoords = null
            if (uri != null) viewModel.statusBannerMessage = "Could not read the picked photo"
        }
    }

    // Dialogs and menus are panels in this window (no popups), so the screen is one semantics tree.
    MaterialTheme(colorScheme = slateColors) {
        // The overlays come after the layout in this Box, so they draw above it.
        Box(Modifier.fillMaxSize()) {
            // Fresh layout per session, so the new session's canvas reports its viewport size.
            key(s) { EditorLayout(s, drawing, viewModel, pageFailed) { picker.launch("image/*") } }
            EditorOverlays(s, drawing, viewModel, scope)
        }
    }
}

@Composable
private fun EditorLayout(s: EditorSessionState, drawing: DrawingRecord, viewModel: DrawingsViewModel, pageFailed: Boolean, pickPhoto: () -> Unit) {
    // Like a modal dialog, an open panel hides the editor behind it from accessibility and tests.
    val modal = s.pendingPinCoords != null || s.pendingTextCoords != null || s.pendingPhotoCoords != null ||
        s.photoActionMenuIndex != null || s.viewingPhotoAnnotation != null || s.activeEditPdfTextItem != null ||
        s.pendingCalibrationPxDist != null || s.showSaveAsDialog || s.showExportMenu || s.showHistoryPanel ||
        s.bottomColorMenuExpanded || s.bottomWidthMenuExpanded || s.bottomPinMenuExpanded ||
        s.bottomFontSizeMenuExpanded || s.showBottomToolsMenu
    // clearAndSetSemantics with an empty block removes the whole editor column from the semantics
    // tree while any of those panels or menus is open.
    Column(Modifier.fillMaxSize().background(Slate).then(if (modal) Modifier.clearAndSetSemantics { } else Modifier)) {
        // Focus mode hides both bars, the banner and the page warning, leaving the canvas and its
        // exit button.
        if (!s.isFocusMode) {
            TopBar(s, drawing, viewModel)
            // Messages set on the view model, such as export and calibration results, show here
            // until dismissed.
            viewModel.statusBannerMessage?.let { msg ->
                Row(Modifier.fillMaxWidth().background(Amber).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, color = Slate, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.dismissBanner() }) { Text("Dismiss", color = Slate) }
                }
            }
            if (pageFailed) {
                Text("This page could not be read; a placeholder is shown.", color = Color(0xFFF87171),
                    fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
            }
        }
        // weight(1f) gives the canvas the height the bars leave, and clipToBounds keeps a zoomed
        // or panned page from drawing over them.
        Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
            // The user id is passed as a function, so each new shape reads the signed-in user when
            // its drag starts.
            EditorCanvas(s, viewModel.pdfEngine, { viewModel.currentUser?.id }, pickPhoto)
            if (s.isFocusMode) {
                Box(Modifier.align(Alignment.TopEnd).padding(8.dp).background(Bar, CircleShape)) {
                    Btn("Exit focus") { s.isFocusMode = false }
                }
            }
        }
        if (!s.isFocusMode) {
            ToolOptions(s)
            ToolBar(s, drawing.isPdf)
        }
    }
}

/**
 * Writes a copy of the working page into the all-pages map under the current page number; paging,
 * saving, exporting and merging call it first so they see the latest edits.
 */
private fun storePage(s: EditorSessionState) {
    s.allPagesAnnotations[s.currentPage] = s.activePageAnnotations.deepCopy()
}

/**
 * format is "png", "pdf" or "pdf-all", the values offered by the export panel.
 */
private fun export(s: EditorSessionState, drawing: DrawingRecord, viewModel: DrawingsViewModel, scope: CoroutineScope, format: String) {
    s.showExportMenu = false
    // Without a page bitmap there is nothing to export, and the panel just closes.
    val bmp = s.bgBitmap ?: return
    storePage(s)
    scope.launch {
        viewModel.loadingMessage = "Exporting..."
        viewModel.isLoading = true
        // toMap hands over a copy of the map itself, so pages stored while the export runs do not
        // change what it sees.
        val res = viewModel.pdfEngine.exportAndShareBlueprint(
            drawing.name, File(drawing.localFilePath.orEmpty()), bmp, s.currentPage, s.totalPages,
            s.allPagesAnnotations.toMap(), s.scaleRatio, s.rotationAngle, s.mirrorHorizontal, format,
        )
        // The spinner is cleared before the banner shows the outcome; fold turns the result into
        // the file name or the error message.
        viewModel.isLoading = false
        viewModel.statusBannerMessage = res.fold({ "Exported ${it.name}" }, { "Export failed: ${it.message}" })
    }
}

@Composable
private fun TopBar(s: EditorSessionState, drawing: DrawingRecord, viewModel: DrawingsViewModel) {
    // Stores the page before switching, because the page effect replaces the working page from the
    // map.
    fun goTo(page: Int) {
        storePage(s)
        s.currentPage = page
    }
    Column(Modifier.fillMaxWidth().background(Bar)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.closeDrawingEditor() }) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Ink)
            }
            Text(drawing.name, color = Ink, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Pages are numbered from 1 in this bar, so the arrows keep currentPage between 1 and
            // totalPages.
            IconButton(onClick = { goTo(s.currentPage - 1) }, enabled = s.currentPage > 1) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous page", tint = Ink)
            }
            Text("${s.currentPage} / ${s.totalPages}", color = Ink, fontSize = 13.sp)
            IconButton(onClick = { goTo(s.currentPage + 1) }, enabled = s.currentPage < s.totalPages) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next page", tint = Ink)
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Enabled only above one entry, because the bottom entry is the page as it was loaded.
            Btn("Undo", enabled = s.undoStack.size > 1) { s.performUndo() }
            Btn("Redo", enabled = s.redoStack.isNotEmpty()) { s.performRedo() }
            Btn("Save") {
                // The map gets the working page first, so the save includes its unsaved edits.
                storePage(s)
                viewModel.saveAnnotations(drawing, s.allPagesAnnotations, s.scaleRatio)
            }
            Btn("Save as copy") { s.showSaveAsDialog = true }
            Btn("Export", on = s.showExportMenu) { s.showExportMenu = true }
            // The view model's active record is checked first, falling back to the record passed
            // in.
            val current = viewModel.activeEditingDrawing ?: drawing
            if (current.syncState == StorageSyncState.MODIFIED_OFFLINE || current.syncState == StorageSyncState.LOCAL_ONLY) {
                Btn("Merge & sync") { viewModel.syncOfflineEditsToServer(current) }
            }
            Btn("History", on = s.showHistoryPanel) { s.showHistoryPanel = !s.showHistoryPanel }
        }
    }
}

@Composable
private fun ToolBar(s: EditorSessionState, isPdf: Boolean) {
    Row(Modifier.fillMaxWidth().background(Bar).horizontalScroll(rememberScrollState()).padding(4.dp)) {
        // EDIT_PDF_TEXT is offered only for PDF drawings.
        DrawingTool.entries.filter { it != DrawingTool.EDIT_PDF_TEXT || isPdf }.forEach { t ->
            val on = s.activeTool == t
            Column(
                Modifier.clickable {
                    // Switching tool drops the selection, any alignment guide and any half-drawn
                    // shape, and leaves calibration on only for the ruler.
                    s.activeTool = t
                    s.selectedElement = null
                    s.smartAlignmentGuide = null
                    s.inProgressShape = null
                    if (t != DrawingTool.RULER) s.isCalibratingScale = false
                    s.redrawTrigger++
                }.background(if (on) Slate else Bar).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(t.iconEmoji, fontSize = 18.sp)
                Text(t.label, color = if (on) Amber else Ink, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ToolOptions(s: EditorSessionState) {
    val tool = s.activeTool
    Row(
        Modifier.fillMaxWidth().background(Slate).horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pan tool shows only the view actions and returns early, so it gets no More button.
        if (tool == DrawingTool.PAN) {
            ViewActions(s)
            return@Row
        }
        if (tool in DrawTools || tool == DrawingTool.PIN || tool == DrawingTool.TEXT) {
            Swatch(s.drawColorHex)
            Btn("Colour") { s.bottomColorMenuExpanded = true }
        }
        // The label rounds the width, so 2.6 px shows as 3.
        if (tool in DrawTools) Btn("Width ${s.lineWidthPx.roundToInt()}") { s.bottomWidthMenuExpanded = true }
        when (tool) {
            DrawingTool.RECT, DrawingTool.CIRCLE, DrawingTool.TRIANGLE -> {
                Btn("Fill", on = s.fillShape) { s.fillShape = !s.fillShape }
                // Triangle orientation is stored as the angle string itself, such as "90".
                if (tool == DrawingTool.TRIANGLE) Angles.forEach { a ->
                    Btn("$a°", on = s.triangleOrientation == a) { s.triangleOrientation = a }
                }
            }
            DrawingTool.LINE -> {
                Btn("Continuous", on = s.continuousLineMode) {
                    s.continuousLineMode = !s.continuousLineMode
                    // Turning continuous mode off forgets the last end, so the next line starts
                    // fresh.
                    if (!s.continuousLineMode) s.lastLineEnd = null
                }
                Btn("Fill", on = s.fillShape) { s.fillShape = !s.fillShape }
            }
            DrawingTool.RULER -> {
                Btn("Calibrate", on = s.isCalibratingScale) { s.isCalibratingScale = !s.isCalibratingScale }
                // rulerTotalMeters is the sum that dragEnd adds for each ruler drawn, shown to two
                // decimals.
                Hint(if (s.scaleRatio == null) "No scale yet: draw a known length" else String.format(Locale.UK, "Total %.2f m", s.rulerTotalMeters))
            }
            DrawingTool.SELECT -> {
                // Cycles the drag mode with next(); a redraw is forced because the mode is passed
                // to the annotation drawing.
                Btn("Mode: ${s.selectionManipMode.label}") { s.selectionManipMode = s.selectionManipMode.next(); s.redrawTrigger++ }
                val sel = s.selectedElement
                if (sel != null) {
                    Btn("Clone") { s.cloneSelectedElement() }
                    Btn("Delete") { removeElement(s, sel) }
                    // Shapes have no edit panel; pins, texts and photos open their own.
                    if (sel.type != "shape") Btn("Edit") {
                        when (sel.type) {
                            "pin" -> s.openEditPinForIndex(sel.index)
                            "text" -> s.openEditTextForIndex(sel.index)
                            "photo" -> s.openEditPhotoForIndex(sel.index)
                        }
                    }
                } else Hint("Tap an item to select it")
            }
            DrawingTool.PIN -> PinTypeButton(s)
            DrawingTool.TEXT -> Btn("Font ${s.textFontSize}") { s.bottomFontSizeMenuExpanded = true }
            DrawingTool.ERASER -> Hint("Tap an item to erase it")
            DrawingTool.PHOTO -> Hint("Tap where the photo belongs")
            // The hint tells whether this page's text items have been extracted yet.
            DrawingTool.EDIT_PDF_TEXT -> Hint(if (s.pdfTextLoadedForPage == s.currentPage) "Tap PDF text to replace it" else "Reading PDF text…")
            else -> {}
        }
        Btn("More", on = s.showBottomToolsMenu) { s.showBottomToolsMenu = true }
    }
}

// The view buttons: shown for the pan tool and in the "More" panel for the others.
@Composable
private fun ViewActions(s: EditorSessionState) {
    // Each action runs, then closes the More panel and forces a redraw, so the same buttons serve
    // both places.
    val act = { block: () -> Unit -> block(); s.showBottomToolsMenu = false; s.redrawTrigger++ }
    // Steps through 0, 90, 180 and 270; from 270 the modulo wraps back to 0.
    Btn("Rotate 90°") { act { s.rotationAngle = (s.rotationAngle + 90) % 360 } }
    Btn("Mirror", on = s.mirrorHorizontal) { act { s.mirrorHorizontal = !s.mirrorHorizontal } }
    Btn("Focus mode") { act { s.isFocusMode = true } }
    Btn("Angle snap", on = s.angleSnapEnabled) { act { s.angleSnapEnabled = !s.angleSnapEnabled } }
}

/** Gesture bookkeeping for one drag. */
private class DragState {
    /**
     * Set only when a drag starts on something it may change; dragMove ignores drags with it
     * false, and dragEnd commits nothing for them.
     */
    var active = false
    var start = Offset.Zero
    /**
     * Centre for rotating and resizing the selection: its geometry centre, or the anchor of a PDF
     * replacement text.
     */
    var pivot = Offset.Zero
    var startAngle = 0f
    /**
     * Touch distance from the pivot at drag start, at least 1 so the resize ratio never divides by
     * zero.
     */
    var startDist = 1f
    var startRot = 0f
    /**
     * Starting scale for a pin or photo, but the starting font size for a text.
     */
    var startScale = 1f
    /**
     * Copy of the shape with its own points, so resizing scales from the original and not from the
     * previous frame.
     */
    var startShape: ShapeAnnotation? = null
    /**
     * Points of the stroke being drawn with the pen; dragEnd drops strokes with fewer than two.
     */
    var pen: MutableList<Point2D>? = null
    // Where the finger went down; drag detection only reports a point past the touch slop.
    var down: Offset? = null
}

@Composable
private fun EditorCanvas(s: EditorSessionState, engine: BlueprintPdfEngine, userId: () -> Int?, pickPhoto: () -> Unit) {
    // One DragState per session, remembered across recompositions so a drag's data survives the
    // redraws it causes.
    val drag = remember(s) { DragState() }
    // One paint for the alignment guide and the loupe ring; each use sets its width and dash
    // effect first.
    val guidePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Amber.toArgb()
        }
    }
    val tool = s.activeTool
    Canvas(
        Modifier.fillMaxSize()
            .onSizeChanged { s.viewportSize = it }
            .pointerInput(s, tool) {
                if (tool == DrawingTool.PAN) {
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        // Zoom about the pinch centre, then follow the pan.
                        val nz = (s.zoomScale * zoom).coerceIn(0.05f, 40f)
                        val k = nz / s.zoomScale
                        val halfW = s.viewportSize.width / 2f
                        val halfH = s.viewportSize.height / 2f
                        // Example: a 1000 px wide viewport, no pan, zoom going from 1 to 2 with
                        // the pinch centre at x 700 gives panX = 700 − 200·2 − 500 = −200, so the
                        // page point under the fingers stays at x 700.
                        s.panOffsetX = centroid.x - (centroid.x - halfW - s.panOffsetX) * k + pan.x - halfW
                        s.panOffsetY = centroid.y - (centroid.y - halfH - s.panOffsetY) * k + pan.y - halfH
                        s.zoomScale = nz
                    }
                } else coroutineScope {
                    // Records each first touch, even one already consumed; started undispatched so
                    // it listens before detectDragGestures begins, and the shape then starts where
                    // the finger landed.
                    launch(start = CoroutineStart.UNDISPATCHED) { awaitEachGesture { drag.down = awaitFirstDown(requireUnconsumed = false).position } }
                    detectDragGestures(
                        onDragStart = { dragStart(s, drag, tool, drag.down ?: it, userId()) },
                        onDragEnd = { dragEnd(s, drag, tool) },
                        onDragCancel = { dragEnd(s, drag, tool) },
                    ) { change, amount ->
                        change.consume()
                        dragMove(s, drag, tool, change.position, amount)
                    }
                }
            }
            .pointerInput(s, tool) {
                // Taps have their own detector, so a touch that moves past the slop goes to the
                // drag handlers instead.
                detectTapGestures { canvasTap(s, tool, it, pickPhoto) }
            }
    ) {
        // Read so that incrementing the counter elsewhere, after in-place edits, redraws the
        // canvas.
        s.redrawTrigger
        val bmp = s.bgBitmap ?: return@Canvas
        drawIntoCanvas { c ->
            val nc = c.nativeCanvas
            // The bitmap centre is drawn at the viewport centre plus the pan.
            val center = Offset(s.viewportSize.width / 2f + s.panOffsetX, s.viewportSize.height / 2f + s.panOffsetY)
            drawPage(nc, s, engine, center, s.zoomScale, Offset(bmp.width / 2f, bmp.height / 2f), guidePaint)
            val lp = s.loupeScreenPt
            val lc = s.loupeCanvasPt
            if (lp != null && lc != null) {
                // Loupe of radius 56 dp, placed 1.8 radii above the finger, or below it near the
                // top: with r = 100 px a finger at y 500 puts it at 320, one at y 150 at 330.
                val r = 56.dp.toPx()
                val lCenter = Offset(lp.x, if (lp.y > 2.2f * r) lp.y - 1.8f * r else lp.y + 1.8f * r)
                nc.save()
                nc.clipPath(Path().apply { addCircle(lCenter.x, lCenter.y, r, Path.Direction.CW) })
                nc.drawColor(android.graphics.Color.WHITE)
                // Same page again at 2.5 times the zoom, anchored on the finger's page point, so
                // that point sits under the cross-hair.
                drawPage(nc, s, engine, lCenter, s.zoomScale * 2.5f, lc, guidePaint)
                nc.restore()
                // drawPage may leave dashes on the shared paint, so they are cleared before the
                // ring and cross are drawn.
                guidePaint.pathEffect = null
                guidePaint.strokeWidth = 3f
                nc.drawCircle(lCenter.x, lCenter.y, r, guidePaint)
                nc.drawLine(lCenter.x - 8f, lCenter.y, lCenter.x + 8f, lCenter.y, guidePaint)
                nc.drawLine(lCenter.x, lCenter.y - 8f, lCenter.x, lCenter.y + 8f, guidePaint)
            }
        }
    }
}

/**
 * Draws the page with canvas point [anchor] at [screenCenter]: the exact inverse of
 * screenToCanvasCoords (translate, zoom, rotate, mirror, then the bitmap offset).
 */
private fun drawPage(
    nc: android.graphics.Canvas, s: EditorSessionState, engine: BlueprintPdfEngine,
    screenCenter: Offset, zoom: Float, anchor: Offset, guidePaint: Paint,
) {
    val bmp = s.bgBitmap ?: return
    nc.save()
    nc.translate(screenCenter.x, screenCenter.y)
    nc.scale(zoom, zoom)
    nc.rotate(s.rotationAngle.toFloat())
    // Mirroring acts on page coordinates before the rotation does.
    if (s.mirrorHorizontal) nc.scale(-1f, 1f)
    nc.translate(-anchor.x, -anchor.y)
    nc.drawBitmap(bmp, 0f, 0f, engine.bitmapFilterPaint)
    val sel = s.selectedElement
    // Annotations share the canvas transform, so they are in bitmap pixels; the eraser flag, the
    // selection and any shape still being drawn go along with them.
    engine.drawAnnotationsOnAndroidCanvas(
        nc, s.activePageAnnotations, s.scaleRatio, s.rotationAngle, s.mirrorHorizontal, s.highlightUserId,
        s.activeTool == DrawingTool.ERASER, sel?.type, sel?.index, s.selectionManipMode, s.inProgressShape,
    )
    s.smartAlignmentGuide?.let { g ->
        val geos = g.alignedPeers + listOfNotNull(sel?.let { s.getElementGeometry(it) })
        if (g.alignedPeers.isNotEmpty()) {
            // Width and dashes are divided by zoom, so the guide stays about 2 screen pixels wide
            // with 10 and 6 pixel dashes.
            guidePaint.strokeWidth = 2f / zoom
            guidePaint.pathEffect = DashPathEffect(floatArrayOf(10f / zoom, 6f / zoom), 0f)
            if (g.isHorizontal) {
                // A horizontal guide runs through the first peer's centre, from 20 units before
                // the leftmost to 20 past the rightmost of the peers and the selection.
                val y = g.alignedPeers.first().centerY
                nc.drawLine(geos.minOf { it.left } - 20f, y, geos.maxOf { it.right } + 20f, y, guidePaint)
            } else {
                val x = g.alignedPeers.first().centerX
                nc.drawLine(x, geos.minOf { it.top } - 20f, x, geos.maxOf { it.bottom } + 20f, guidePaint)
            }
        }
    }
    nc.restore()
}

// Snap and alignment tolerances: about 24 screen pixels in canvas units.
private fun snapTol(s: EditorSessionState) = (24f / s.zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 40f)

/**
 * Ends each finished edit: a history snapshot of the working page, then a redraw.
 */
private fun commit(s: EditorSessionState) {
    s.pushUndoSnapshot()
    s.redrawTrigger++
}

private fun removeElement(s: EditorSessionState, ref: SelectedElementRef) {
    val a = s.activePageAnnotations
    // Any type other than pin, text or photo falls to the shape list.
    val list: MutableList<out Any> = when (ref.type) {
        "pin" -> a.pins
        "text" -> a.texts
        "photo" -> a.photos
        else -> a.shapes
    }
    // A stale index removes nothing and leaves the history untouched.
    if (ref.index !in list.indices) return
    list.removeAt(ref.index)
    // Selection is cleared, since the indices after the removed item shift down by one.
    s.selectedElement = null
    commit(s)
}

private fun canvasTap(s: EditorSessionState, tool: DrawingTool, pos: Offset, pickPhoto: () -> Unit) {
    // Every tool hit-tests in page coordinates, so zoom, pan, rotation and mirroring do not change
    // what a tap finds.
    val c = s.screenToCanvasCoords(pos)
    when (tool) {
        DrawingTool.SELECT -> {
            val hit = s.findElementAtCoords(c)
            // A miss selects nothing, clearing any previous selection.
            s.selectedElement = hit
            s.smartAlignmentGuide = null
            // Tapping a photo also opens its action menu.
            if (hit?.type == "photo") s.photoActionMenuIndex = hit.index
        }
        DrawingTool.ERASER -> s.findElementAtCoords(c)?.let { removeElement(s, it) }
        DrawingTool.PIN -> s.preparePinPlacement(c)
        DrawingTool.TEXT -> {
            // A new note starts from the remembered layout, border and fill colour, with fill off
            // and empty text.
            s.editingTextIndex = null
            s.textDialogInput = ""
            s.textDialogLayout = s.textLayoutMode
            s.textDialogHasBorder = s.textHasBorder
            s.textDialogFillBg = false
            s.textDialogFillColorHex = s.textFillColorHex
            s.pendingTextCoords = c
        }
        DrawingTool.PHOTO -> {
            s.editingPhotoIndex = null
            s.pendingPhotoUri = null
            s.photoCaptionInput = ""
            // Coordinates are set before the picker opens, so its result knows a placement is
            // waiting.
            s.pendingPhotoCoords = c
            pickPhoto()
        }
        DrawingTool.EDIT_PDF_TEXT -> {
            // A replacement already made reopens for editing instead of stacking a second one.
            val hit = s.findElementAtCoords(c)
            if (hit?.type == "text" && s.activePageAnnotations.texts.getOrNull(hit.index)?.isPdfReplacement == true) {
                s.openEditTextForIndex(hit.index)
            } else {
                s.findPdfTextItemAtCoords(c)?.let { s.openPdfTextReplaceModal(it) }
            }
        }
        else -> {}
    }
    s.redrawTrigger++
}

private fun angleDeg(from: Offset, to: Offset) = Math.toDegrees(atan2(to.y - from.y, to.x - from.x).toDouble()).toFloat()

/**
 * Starts a drag: SELECT records baselines on the selected element, drawing tools begin an
 * in-progress shape, and d.active tells the later handlers whether to act.
 */
private fun dragStart(s: EditorSessionState, d: DragState, tool: DrawingTool, pos: Offset, userId: Int?) {
    val c = s.screenToCanvasCoords(pos)
    d.active = false
    if (tool == DrawingTool.SELECT) {
        val sel = s.selectedElement ?: return
        // A select drag acts only when it starts on the selected item, by hit test or inside its
        // bounds; otherwise d.active stays false and the drag is ignored.
        if (s.findElementAtCoords(c) != sel && s.getElementBounds(sel)?.contains(c.x, c.y) != true) return
        val g = s.getElementGeometry(sel) ?: return
        val a = s.activePageAnnotations
        val text = if (sel.type == "text") a.texts.getOrNull(sel.index) else null
        // Same pivot as the engine's rotation: the anchor for PDF texts, else the element centre.
        d.pivot = if (text?.isPdfReplacement == true) Offset(text.x, text.y) else Offset(g.centerX, g.centerY)
        // Angle and distance of the touch from the pivot, the baselines for ROTATE and RESIZE.
        d.startAngle = angleDeg(d.pivot, c)
        d.startDist = hypot(c.x - d.pivot.x, c.y - d.pivot.y).coerceAtLeast(1f)
        when (sel.type) {
            "pin" -> a.pins.getOrNull(sel.index)?.let { d.startRot = it.rotation; d.startScale = it.scale }
            "photo" -> a.photos.getOrNull(sel.index)?.let { d.startRot = it.rotation; d.startScale = it.scale }
            "text" -> text?.let { d.startRot = it.rotation.toFloat(); d.startScale = it.fontSize.toFloat() }
            "shape" -> a.shapes.getOrNull(sel.index)?.let {
                d.startRot = it.rotation
                d.startShape = it.copy(points = it.points?.map { p -> Point2D(p.x, p.y) })
            }
        }
        d.active = true
        return
    }
    if (tool !in DrawTools) return
    d.active = true
    // The loupe follows the finger while drawing.
    s.loupeScreenPt = pos
    s.loupeCanvasPt = c
    val last = s.lastLineEnd
    // A line continues from the last end in continuous mode, else snaps its start to a nearby line
    // end within snapTol, else starts at the touch.
    d.start = when {
        tool == DrawingTool.LINE && s.continuousLineMode && last != null -> last
        tool == DrawingTool.LINE -> s.findNearestLineEndpoint(c, snapTol(s)) ?: c
        else -> c
    }
    // The pen stroke starts with the touch point.
    d.pen = if (tool == DrawingTool.PEN) mutableListOf(Point2D(c.x, c.y)) else null
    // Shape type comes from the tool's id; x2 and y2 start at the touch point and dragMove moves
    // them.
    s.inProgressShape = ShapeAnnotation(
        type = tool.id, x = d.start.x, y = d.start.y, x2 = c.x, y2 = c.y, points = d.pen,
        color = s.drawColorHex, fill = s.fillShape, orientation = s.triangleOrientation,
        lineWidth = s.lineWidthPx, userId = userId,
    )
    s.redrawTrigger++
}

private fun dragMove(s: EditorSessionState, d: DragState, tool: DrawingTool, pos: Offset, amount: Offset) {
    if (!d.active) return
    val c = s.screenToCanvasCoords(pos)
    // Moves use the page-coordinate difference between this point and the previous one, so
    // rotation and mirroring are followed.
    if (tool == DrawingTool.SELECT) {
        manipulate(s, d, c, s.screenToCanvasCoords(pos - amount))
    } else {
        s.loupeScreenPt = pos
        s.loupeCanvasPt = c
        val sh = s.inProgressShape ?: return
        var end = c
        // The pen adds each point; its x2 and y2 still follow the finger below.
        if (tool == DrawingTool.PEN) {
            d.pen?.add(Point2D(c.x, c.y))
        } else if (tool == DrawingTool.LINE || tool == DrawingTool.ARROW || tool == DrawingTool.RULER) {
            // Line ends snap to an existing endpoint first; angle snapping applies only when none
            // is near.
            val snapped = if (tool == DrawingTool.LINE) s.findNearestLineEndpoint(c, snapTol(s), d.start) else null
            end = snapped ?: run {
                val len = hypot(c.x - d.start.x, c.y - d.start.y)
                // Below 1 unit of length the direction is not snapped.
                if (!s.angleSnapEnabled || len < 1f) return@run c
                // The end keeps its distance from the start and takes the snapped direction: from
                // (0, 0), a finger at (100, 3) snapped to 0° gives an end near (100.04, 0).
                val rad = Math.toRadians(s.applySoftAngleSnap(angleDeg(d.start, c)).toDouble())
                Offset(d.start.x + len * cos(rad).toFloat(), d.start.y + len * sin(rad).toFloat())
            }
        }
        sh.x2 = end.x
        sh.y2 = end.y
    }
    s.redrawTrigger++
}

private fun manipulate(s: EditorSessionState, d: DragState, c: Offset, prev: Offset) {
    val sel = s.selectedElement ?: return
    val a = s.activePageAnnotations
    val i = sel.index
    when (s.selectionManipMode) {
        SelectionManipMode.MOVE -> {
            // MOVE shifts by this frame's difference and looks for an alignment guide at the new
            // spot.
            s.shiftElementBy(sel, c.x - prev.x, c.y - prev.y)
            s.smartAlignmentGuide = alignmentGuide(s, sel)
        }
        SelectionManipMode.RESIZE -> {
            // k is the pivot distance now over the distance at start: going from 50 to 100 units
            // gives k = 2, so a pin of scale 1 becomes 2 (held within 0.3 to 6) and a 12 pt text
            // 24 (held within 6 to 200).
            val k = hypot(c.x - d.pivot.x, c.y - d.pivot.y) / d.startDist
            when (sel.type) {
                "pin" -> a.pins.getOrNull(i)?.scale = (d.startScale * k).coerceIn(0.3f, 6f)
                "photo" -> a.photos.getOrNull(i)?.scale = (d.startScale * k).coerceIn(0.3f, 6f)
                "text" -> a.texts.getOrNull(i)?.fontSize = (d.startScale * k).roundToInt().coerceIn(6, 200)
                "shape" -> {
                    val sh = a.shapes.getOrNull(i) ?: return
                    val o = d.startShape ?: return
                    val pts = o.points
                    if (pts.isNullOrEmpty()) {
                        // End point, or the rim point that sets a circle's radius.
                        sh.x2 = c.x
                        sh.y2 = c.y
                    } else {
                        val px = d.pivot.x
                        val py = d.pivot.y
                        // Scaled about the pivot from the start copy, so k applies once rather
                        // than compounding each frame.
                        sh.points = pts.map { Point2D(px + (it.x - px) * k, py + (it.y - py) * k) }
                        sh.x = px + (o.x - px) * k; sh.y = py + (o.y - py) * k
                        sh.x2 = px + (o.x2 - px) * k; sh.y2 = py + (o.y2 - py) * k
                    }
                }
            }
        }
        SelectionManipMode.ROTATE -> {
            // Start rotation plus how far the finger has turned around the pivot, then
            // soft-snapped: start 30°, touch at 0°, finger now at 45° gives 75° before snapping.
            val deg = s.applySoftAngleSnap(d.startRot + angleDeg(d.pivot, c) - d.startAngle)
            when (sel.type) {
                "pin" -> a.pins.getOrNull(i)?.rotation = deg
                "photo" -> a.photos.getOrNull(i)?.rotation = deg
                "text" -> a.texts.getOrNull(i)?.rotation = deg.roundToInt() % 360
                "shape" -> a.shapes.getOrNull(i)?.rotation = deg
            }
        }
    }
}

/**
 * Tolerance is a third of snapTol, 8 units at zoom 1.
 */
private fun alignmentGuide(s: EditorSessionState, sel: SelectedElementRef): SmartAlignmentGuide? {
    val g = s.getElementGeometry(sel) ?: return null
    val candidates = s.getAllSameTypeGeometries(sel)
    val tol = snapTol(s) / 3f
    // Horizontal alignment is tried first, and the first axis with a match wins.
    for (horizontal in listOf(true, false)) {
        val (ref, peers) = s.findBestAxisAlignment(g.centerX, g.centerY, candidates, horizontal, tol) ?: continue
        // Passes the element's centre and bounds, the axis and the centre-to-centre distance to
        // the reference.
        return SmartAlignmentGuide(
            ref, g.centerX, g.centerY, g.left, g.top, g.right, g.bottom, horizontal, false,
            hypot(g.centerX - ref.centerX, g.centerY - ref.centerY), peers,
        )
    }
    return null
}

private fun dragEnd(s: EditorSessionState, d: DragState, tool: DrawingTool) {
    // Loupe and recorded touch are cleared on every end or cancel, even for ignored drags.
    s.loupeScreenPt = null
    s.loupeCanvasPt = null
    d.down = null
    if (!d.active) return
    d.active = false
    if (tool == DrawingTool.SELECT) {
        s.smartAlignmentGuide = null
        // A select drag is committed once at its end, so a whole move, resize or rotate is one
        // undo step.
        commit(s)
        return
    }
    val sh = s.inProgressShape ?: return
    s.inProgressShape = null
    s.redrawTrigger++
    val len = hypot(sh.x2 - sh.x, sh.y2 - sh.y)
    // Drops a pen stroke of fewer than two points, or any other shape under 3 units long.
    if (if (tool == DrawingTool.PEN) (d.pen?.size ?: 0) < 2 else len < 3f) return
    val ratio = s.scaleRatio
    // With no scale yet, or while calibrating, a ruler line is not kept; its length opens the
    // calibration panel instead.
    if (tool == DrawingTool.RULER && (ratio == null || s.isCalibratingScale)) {
        s.pendingCalibrationPxDist = len.toDouble()
        return
    }
    val shapes = s.activePageAnnotations.shapes
    shapes.add(sh)
    // ratio is pixels per metre: a 250 unit ruler at 50 px per metre adds 5 m.
    if (tool == DrawingTool.RULER && ratio != null) s.rulerTotalMeters += len / ratio
    if (tool == DrawingTool.LINE) {
        val start = Offset(sh.x, sh.y)
        val end = Offset(sh.x2, sh.y2)
        s.lastLineEnd = end
        val tol = snapTol(s)
        // When this line closes a loop with earlier lines, both tolerances being snapTol, they
        // become one polygon in this line's style and continuous mode starts over.
        s.findClosableLineLoop(start, end, tol, tol, shapes.lastIndex)?.let {
            s.mergeClosedLineLoopIntoPolygon(it, sh.color, sh.fill, sh.lineWidth, sh.userId, shapes.lastIndex)
            s.lastLineEnd = null
        }
    }
    commit(s)
}

@Composable
private fun EditorOverlays(s: EditorSessionState, drawing: DrawingRecord, viewModel: DrawingsViewModel, scope: CoroutineScope) {
    // Read once here; the panels stamp new pins, texts and photos with it.
    val uid = viewModel.currentUser?.id
    PinDialog(s, uid)
    TextDialog(s, uid)
    PhotoDialogs(s, uid)
    PdfTextDialog(s, uid)
    // The calibration panel stays open while a measured length waits.
    s.pendingCalibrationPxDist?.let { px ->
        val close = { s.pendingCalibrationPxDist = null; s.isCalibratingScale = false }
        // Only a positive, finite number enables Set scale; "0", "abc" or an empty field mark the
        // input as an error.
        val meters = s.calibrationMetersInput.toDoubleOrNull()?.takeIf { it > 0.0 && it.isFinite() }
        Panel("Calibrate scale") {
            Text(String.format(Locale.UK, "The line you drew is %.1f px. Its real length in metres:", px))
            OutlinedTextField(s.calibrationMetersInput, { s.calibrationMetersInput = it }, singleLine = true,
                label = { Text("Metres") }, isError = meters == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Row {
                Btn("Cancel", onClick = close)
                Btn("Set scale", enabled = meters != null) {
                    // Pixels per metre: a 250 px line given as 5 m gives 50.
                    val ratio = px / (meters ?: return@Btn)
                    s.scaleRatio = ratio
                    close()
                    viewModel.statusBannerMessage = String.format(Locale.UK, "Scale set: %.1f px per metre", ratio)
                    // Server work only for a server drawing and a signed-in user, as in the view model.
                    if (drawing.id > 0 && (uid ?: 0) > 0) scope.launch {
                        // A failure keeps the new ratio in the session and only reports it.
                        viewModel.apiClient.updateDrawingScaleOnServer(drawing.id, ratio).onFailure {
                            viewModel.statusBannerMessage = "Scale kept on phone; server update failed: ${it.message}"
                        }
                    }
                }
            }
        }
    }
    if (s.showSaveAsDialog) {
        Panel("Name of the new drawing") {
            OutlinedTextField(s.saveAsNameInput, { s.saveAsNameInput = it }, singleLine = true, label = { Text("Name") })
            Row {
                Btn("Cancel") { s.showSaveAsDialog = false }
                Btn("Save copy", enabled = s.saveAsNameInput.isNotBlank()) {
                    // The copy is rendered from the current page's bitmap with only that page's
                    // annotations drawn in.
                    val bmp = s.bgBitmap ?: return@Btn
                    s.showSaveAsDialog = false
                    viewModel.saveAsNewDrawingCopy(
                        drawing, s.saveAsNameInput.trim(),
                        viewModel.pdfEngine.renderAnnotatedBitmap(bmp, s.activePageAnnotations, s.scaleRatio, s.rotationAngle, s.mirrorHorizontal),
                        s.scaleRatio,
                    )
                }
            }
        }
    }
    if (s.showExportMenu) {
        Panel("Export and share") {
            // Labels map to the format strings export expects.
            listOf("PNG" to "png", "PDF (page)" to "pdf", "PDF (all pages)" to "pdf-all").forEach { (label, fmt) ->
                Btn(label) { export(s, drawing, viewModel, scope, fmt) }
            }
            Btn("Cancel") { s.showExportMenu = false }
        }
    }
    if (s.showHistoryPanel) HistoryPanel(s, viewModel)
    // Menus last, so the ones opened from a dialog sit above it.
    if (s.bottomColorMenuExpanded) {
        Panel("Colour") {
            // Picking a colour applies it and closes the menu.
            ColorRow(s.drawColorHex) { s.drawColorHex = it; s.bottomColorMenuExpanded = false }
            Btn("Close") { s.bottomColorMenuExpanded = false }
        }
    }
    if (s.bottomWidthMenuExpanded) {
        Panel("Line width") {
            // The current width is rounded to compare with the choices, so a width not in the list
            // highlights none.
            Choices(listOf("1", "2", "3", "5", "8", "12"), s.lineWidthPx.roundToInt().toString(), " px") {
                s.lineWidthPx = it.toFloat()
                s.bottomWidthMenuExpanded = false
            }
            Btn("Close") { s.bottomWidthMenuExpanded = false }
        }
    }
    if (s.bottomFontSizeMenuExpanded) {
        Panel("Font size") {
            // The current size highlights its choice only when it is one of these values.
            Choices(listOf("10", "12", "14", "16", "20", "24", "32", "48"), s.textFontSize.toString(), " pt") {
                s.textFontSize = it.toInt()
                s.bottomFontSizeMenuExpanded = false
            }
            Btn("Close") { s.bottomFontSizeMenuExpanded = false }
        }
    }
    if (s.bottomPinMenuExpanded) {
        Panel("Pin type") {
            // Entries are grouped by category, each item a name and emoji pair.
            PinCatalog.categories.forEach { cat ->
                Text(cat.categoryName, fontWeight = FontWeight.Bold)
                cat.items.forEach { (name, emoji) ->
                    Btn("$emoji $name", on = name == s.selectedPinBaseType) {
                        s.bottomPinMenuExpanded = false
                        s.selectedPinBaseType = name
                        // A new pin's suggested name follows the chosen type.
                        if (s.pendingPinCoords != null && s.editingPinIndex == null) {
                            s.suggestedPinName = s.computeSuggestedPinName(name)
                        }
                    }
                }
            }
            Btn("Close") { s.bottomPinMenuExpanded = false }
        }
    }
    if (s.showBottomToolsMenu) {
        Panel("More") {
            ViewActions(s)
            Btn("Close") { s.showBottomToolsMenu = false }
        }
    }
}

@Composable
private fun HistoryPanel(s: EditorSessionState, viewModel: DrawingsViewModel) {
    val a = s.activePageAnnotations
    // Read so the counts refresh after in-place edits that bump the counter.
    s.redrawTrigger
    // Marks of all four kinds counted by author id; marks without an id are counted together under
    // null.
    val counts = (a.pins.map { it.userId } + a.texts.map { it.userId } + a.shapes.map { it.userId } + a.photos.map { it.userId })
        .groupingBy { it }.eachCount()
    Panel("Who annotated page ${s.currentPage}") {
        if (counts.isEmpty()) Text("No annotations on this page yet.")
        // Names come from the team list, then the signed-in user, then "Unknown" for a missing id
        // or "User #id".
        counts.forEach { (id, n) ->
            val name = viewModel.teamUsers.find { it.id == id }?.name
                ?: viewModel.currentUser?.takeIf { it.id == id }?.name
                ?: if (id == null) "Unknown" else "User #$id"
            // Highlighted only for a known id equal to highlightUserId.
            val on = id != null && s.highlightUserId == id
            Text(
                "$name: $n mark${if (n == 1) "" else "s"}${if (on) " (highlighted)" else ""}",
                color = if (on) Amber else Ink,
                fontWeight = if (on) FontWeight.Bold else null,
                modifier = Modifier.fillMaxWidth().clickable(enabled = id != null) {
                    // Tapping the highlighted author again clears the highlight.
                    s.highlightUserId = if (s.highlightUserId == id) null else id
                    s.redrawTrigger++
                }.padding(vertical = 10.dp),
            )
        }
        Btn("Done") { s.showHistoryPanel = false }
    }
}

@Composable
private fun PinDialog(s: EditorSessionState, uid: Int?) {
    // The panel shows while pin coordinates wait; editingPinIndex tells an edit from a new pin.
    val at = s.pendingPinCoords ?: return
    val idx = s.editingPinIndex
    val close = { s.pendingPinCoords = null; s.editingPinIndex = null }
    Panel(if (idx == null) "New pin" else "Edit pin") {
        Text("Name: ${s.suggestedPinName}")
        OutlinedTextField(s.customPinNameInput, { s.customPinNameInput = it }, singleLine = true,
            label = { Text("Custom name (optional)") })
        PinTypeButton(s)
        ColorRow(s.drawColorHex) { s.drawColorHex = it }
        Row {
            Btn("Cancel", onClick = close)
            if (idx != null) Btn("Delete") { close(); removeElement(s, SelectedElementRef("pin", idx)) }
            Btn("Apply") {
                // A blank custom name falls back to the suggested name.
                val name = s.customPinNameInput.trim().ifBlank { s.suggestedPinName }
                // "Standard Pin" is stored as baseType "Pin"; other types are kept as they are.
                val base = if (s.selectedPinBaseType == "Standard Pin") "Pin" else s.selectedPinBaseType
                val pins = s.activePageAnnotations.pins
                // An index no longer in the list falls through to adding a new pin at the
                // coordinates.
                val pin = idx?.let { pins.getOrNull(it) }
                if (pin != null) {
                    pin.type = name
                    pin.baseType = base
                    pin.color = s.drawColorHex
                } else {
                    // New pins keep the tap's page coordinates and the current user id.
                    pins.add(PinAnnotation(at.x, at.y, type = name, baseType = base, color = s.drawColorHex, userId = uid))
                }
                close()
                commit(s)
            }
        }
    }
}

@Composable
private fun TextDialog(s: EditorSessionState, uid: Int?) {
    val at = s.pendingTextCoords ?: return
    val idx = s.editingTextIndex
    val close = { s.pendingTextCoords = null; s.editingTextIndex = null }
    Panel(if (idx == null) "Add text" else "Edit text") {
        OutlinedTextField(s.textDialogInput, { s.textDialogInput = it }, label = { Text("Text") })
        // Layouts are the four angles plus "column".
        Choices(Angles + "column", s.textDialogLayout, "°") { s.textDialogLayout = it }
        CheckRow("Border", s.textDialogHasBorder) { s.textDialogHasBorder = it }
        CheckRow("Fill background", s.textDialogFillBg) { s.textDialogFillBg = it }
        if (s.textDialogFillBg) ColorRow(s.textDialogFillColorHex) { s.textDialogFillColorHex = it }
        Btn("Font ${s.textFontSize}") { s.bottomFontSizeMenuExpanded = true }
        Text("Text colour")
        ColorRow(s.drawColorHex) { s.drawColorHex = it }
        Row {
            Btn("Cancel", onClick = close)
            if (idx != null) Btn("Delete") { close(); removeElement(s, SelectedElementRef("text", idx)) }
            Btn("Apply", enabled = s.textDialogInput.isNotBlank()) {
                val layout = s.textDialogLayout
                val texts = s.activePageAnnotations.texts
                // Editing changes the existing note in place; otherwise a new note at the tapped
                // point is added first and then filled in.
                val t = idx?.let { texts.getOrNull(it) } ?: TextAnnotation(x = at.x, y = at.y, userId = uid).also { texts.add(it) }
                t.text = s.textDialogInput
                t.layout = layout
                // "column" keeps rotation 0; an angle string becomes its number, so "270" gives
                // 270.
                t.rotation = if (layout == "column") 0 else layout.toIntOrNull() ?: 0
                t.hasBorder = s.textDialogHasBorder
                // Without fill the background is stored as the word transparent.
                t.bgColor = if (s.textDialogFillBg) s.textDialogFillColorHex else "transparent"
                t.color = s.drawColorHex
                // The border takes the text colour.
                t.borderColor = s.drawColorHex
                t.fontSize = s.textFontSize
                if (idx == null) {
                    // The next new note starts from these choices.
                    s.textLayoutMode = layout
                    s.textHasBorder = s.textDialogHasBorder
                    s.textFillColorHex = s.textDialogFillColorHex
                }
                close()
                commit(s)
            }
        }
    }
}

@Composable
private fun PhotoDialogs(s: EditorSessionState, uid: Int?) {
    val photos = s.activePageAnnotations.photos
    val at = s.pendingPhotoCoords
    val editIdx = s.editingPhotoIndex
    // The panel needs pending coordinates plus either a picked file or an index being edited.
    if (at != null && (s.pendingPhotoUri != null || editIdx != null)) {
        val close = { s.pendingPhotoCoords = null; s.pendingPhotoUri = null; s.editingPhotoIndex = null }
        Panel(if (editIdx == null) "Add photo" else "Edit caption") {
            AsyncImage(
                model = s.resolvePhotoModel(editIdx?.let { photos.getOrNull(it) }, s.pendingPhotoUri),
                contentDescription = "Photo preview",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(180.dp),
            )
            OutlinedTextField(s.photoCaptionInput, { s.photoCaptionInput = it }, singleLine = true, label = { Text("Caption") })
            Row {
                Btn("Cancel", onClick = close)
                Btn("Apply") {
                    val existing = editIdx?.let { photos.getOrNull(it) }
                    if (existing != null) {
                        existing.caption = s.photoCaptionInput
                    } else {
                        // New photos keep only the local file path, with an empty url.
                        photos.add(PhotoAnnotation(at.x, at.y, url = "", localPath = s.pendingPhotoUri?.path,
                            caption = s.photoCaptionInput, userId = uid))
                    }
                    close()
                    commit(s)
                }
            }
        }
    }
    s.photoActionMenuIndex?.let { idx ->
        val close = { s.photoActionMenuIndex = null }
        // The menu title is the caption, or "Photo" when it is blank.
        Panel(photos.getOrNull(idx)?.caption?.ifBlank { null } ?: "Photo") {
            Btn("View") {
                close()
                s.viewingPhotoIndex = idx
                s.viewingPhotoAnnotation = photos.getOrNull(idx)
            }
            Btn("Edit caption") { close(); s.openEditPhotoForIndex(idx) }
            Btn("Delete") { close(); removeElement(s, SelectedElementRef("photo", idx)) }
            Btn("Cancel", onClick = close)
        }
    }
    // Full-screen viewer; its empty tap detector stops taps reaching the editor beneath.
    s.viewingPhotoAnnotation?.let { photo ->
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures { } }) {
            AsyncImage(
                model = s.resolvePhotoModel(photo),
                contentDescription = photo.caption.ifBlank { "Photo" },
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            if (photo.caption.isNotBlank()) {
                Text(photo.caption, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
            }
            Box(Modifier.align(Alignment.TopEnd).padding(8.dp).background(Bar, CircleShape)) {
                Btn("Close") { s.viewingPhotoIndex = null; s.viewingPhotoAnnotation = null }
            }
        }
    }
}

@Composable
private fun PdfTextDialog(s: EditorSessionState, uid: Int?) {
    val item = s.activeEditPdfTextItem ?: return
    val close = { s.activeEditPdfTextItem = null }
    Panel("Replace PDF text") {
        OutlinedTextField(s.replaceTextInput, { s.replaceTextInput = it }, label = { Text("Text") })
        // Standard sizes, with the current size put first when it is not among them, so 11 gives
        // 11, 6, 8 and so on.
        Choices(listOf(6, 8, 10, 12, 14, 16, 20, 24, 32, 48, 64).map { it.toString() }.let {
            if (s.replaceFontSize.toString() in it) it else listOf(s.replaceFontSize.toString()) + it
        }, s.replaceFontSize.toString(), " pt") { s.replaceFontSize = it.toInt() }
        Btn("Bold", on = s.replaceFontWeight == "bold") {
            s.replaceFontWeight = if (s.replaceFontWeight == "bold") "normal" else "bold"
        }
        // Orientations work the same way: an angle not in the list, such as "45", is offered
        // first.
        val orientations = (Angles + "column").let { if (s.replaceOrientation in it) it else listOf(s.replaceOrientation) + it }
        Choices(orientations, s.replaceOrientation, "°") { s.replaceOrientation = it }
        Text("Text colour")
        ColorRow(s.replaceTextColorHex) { s.replaceTextColorHex = it }
        CheckRow("Transparent background", s.replaceBgTransparent) { s.replaceBgTransparent = it }
        if (!s.replaceBgTransparent) ColorRow(s.replaceBgColorHex) { s.replaceBgColorHex = it }
        CheckRow("Border", s.replaceHasBorder) { s.replaceHasBorder = it }
        if (s.replaceHasBorder) ColorRow(s.replaceBorderColorHex) { s.replaceBorderColorHex = it }
        Row {
            Btn("Cancel", onClick = close)
            Btn("Apply") {
                val o = s.replaceOrientation
                val texts = s.activePageAnnotations.texts
                // A reopened replacement reuses its index only while that index is still in range.
                val existingIdx = item.existingAnnotationIndex?.takeIf { it in texts.indices }
                // copy keeps the other fields of the existing note, or the defaults of a new one
                // at the PDF item's position.
                val t = (existingIdx?.let { texts[it] } ?: TextAnnotation(x = item.x, y = item.y, userId = uid)).copy(
                    text = s.replaceTextInput,
                    color = s.replaceTextColorHex,
                    bgColor = if (s.replaceBgTransparent) "transparent" else s.replaceBgColorHex,
                    hasBorder = s.replaceHasBorder,
                    borderColor = s.replaceBorderColorHex,
                    fontSize = s.replaceFontSize,
                    fontWeight = s.replaceFontWeight,
                    rotation = if (o == "column") 0 else o.toIntOrNull() ?: 0,
                    layout = o,
                    origRotation = item.origRotation,
                    isPdfReplacement = true,
                    origWidth = item.width,
                )
                // Cell bounds from the PDF item, when present, are copied onto the note.
                item.cellProps?.let {
                    t.boxLeft = it.boxLeft
                    t.boxRight = it.boxRight
                    t.boxTop = it.boxTop
                    t.boxBottom = it.boxBottom
                }
                // Replacing at the index keeps one replacement per PDF item instead of adding
                // another.
                if (existingIdx != null) texts[existingIdx] = t else texts.add(t)
                close()
                commit(s)
            }
        }
    }
}

/**
 * Shows the chosen pin type with its emoji and opens the pin menu.
 */
@Composable
private fun PinTypeButton(s: EditorSessionState) =
    Btn("${PinCatalog.resolveEmoji(s.selectedPinBaseType)} ${s.selectedPinBaseType}") { s.bottomPinMenuExpanded = true }

// A dialog drawn over the editor in the same window; taps on the backdrop are swallowed.
@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The translucent backdrop swallows taps, so the editor underneath does not get them.
    Box(
        Modifier.fillMaxSize().background(Color(0x990F172A)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        Surface(Modifier.padding(20.dp), color = Bar, contentColor = Ink, shape = RoundedCornerShape(16.dp)) {
            // Panels taller than 600 dp scroll.
            Column(
                Modifier.heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}

@Composable
private fun Btn(label: String, enabled: Boolean = true, on: Boolean = false, onClick: () -> Unit) {
    // on marks the active choice in amber and bold; disabled buttons fade Ink to 35%.
    TextButton(
        onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = if (on) Amber else Ink, disabledContentColor = Ink.copy(alpha = 0.35f)),
    ) {
        Text(label, fontSize = 13.sp, maxLines = 1, fontWeight = if (on) FontWeight.Bold else null)
    }
}

@Composable
private fun Hint(text: String) = Text(text, color = Ink.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))

@Composable
private fun Choices(options: List<String>, selected: String, suffix: String, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        options.forEach { o ->
            val on = o == selected
            TextButton(onClick = { onPick(o) }, contentPadding = PaddingValues(horizontal = 6.dp)) {
                // "column" gets its own label; other options show with the suffix, such as "90°"
                // or "12 pt".
                Text(if (o == "column") "Column" else "$o$suffix", color = if (on) Amber else Color.Gray,
                    fontWeight = if (on) FontWeight.Bold else null)
            }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, not only the box.
    Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

@Composable
private fun Swatch(hex: String, selected: Boolean = false, modifier: Modifier = Modifier) {
    // A selected swatch gets a thicker amber ring.
    Box(
        modifier.size(22.dp)
            .background(Color(BlueprintPdfEngine.parseHexColor(hex)), CircleShape)
            .border(if (selected) 3.dp else 1.dp, if (selected) Amber else Color.Gray, CircleShape)
    )
}

@Composable
private fun ColorRow(selected: String, onPick: (String) -> Unit) {
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection matches the hex ignoring case; picking hands back the palette's lowercase hex.
        Palette.forEach { (name, hex) ->
            Swatch(hex, hex.equals(selected, ignoreCase = true),
                Modifier.semantics { contentDescription = name }.clickable { onPick(hex) })
        }
    }
}
