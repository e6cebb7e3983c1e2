/*
 * Drives EditorSessionState directly, with no screen, through a real BlueprintPdfEngine under
 * Robolectric. Each test builds a session from one page of annotations and sets the view or
 * selection fields the screen would set. It then calls one editing operation and checks the page,
 * selection or modal fields it leaves. Undo tests push snapshots by hand in the order the screen
 * would, starting with the page as loaded.
 */
package uk.co.galravik.drawings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PdfTextItem
import uk.co.galravik.drawings.model.PhotoAnnotation
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.Point2D
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.model.TextAnnotation
import uk.co.galravik.drawings.pdf.BlueprintPdfEngine
import uk.co.galravik.drawings.ui.EditorSessionState
import uk.co.galravik.drawings.ui.SelectedElementRef

/**
 * Robolectric supplies working Bitmap, Canvas and Paint, which the coordinate and colour-detection
 * tests draw into.
 */
@RunWith(RobolectricTestRunner::class)
class EditorSessionStateTest {
    private lateinit var engine: BlueprintPdfEngine

    @Before
    fun setUp() {
        engine = BlueprintPdfEngine(RuntimeEnvironment.getApplication())
    }

    // The editor as the screen opens it: the page's annotations become the active page.
    private fun session(page: PageAnnotations = PageAnnotations()) =
        EditorSessionState(engine, "http://127.0.0.1:8080", mapOf(1 to page), null, "Plan (copy)").apply {
            // Assigning a deep copy keeps the active page apart from the page object in the map,
            // so later counts on allPagesAnnotations show that the session itself carried an edit
            // across.
            activePageAnnotations = page.deepCopy()
        }

    /**
     * Lines keep both ends in x, y, x2, y2 and no points list, unlike the pen and polygon shapes
     * below.
     */
    private fun line(x: Float, y: Float, x2: Float, y2: Float) = ShapeAnnotation(type = "line", x = x, y = y, x2 = x2, y2 = y2)

    @Test
    fun `taps map back to page pixels under zoom, rotation and mirror`() {
        val s = session()
        s.viewportSize = IntSize(1000, 800)
        s.bgBitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888)
        s.zoomScale = 2f
        // The viewport centre is (500, 400) and the bitmap centre is (450, 300). The tap (600,
        // 400) lies 100 px right of centre, which zoom 2 halves to 50, giving x 500. Every
        // expected value in this test follows that centre-to-centre mapping.
        assertEquals(Offset(500f, 300f), s.screenToCanvasCoords(Offset(600f, 400f)))
        s.zoomScale = 1f
        s.rotationAngle = 90
        // At 90 degrees, a tap 100 px below the viewport centre lands 100 px right of the bitmap
        // centre, hence (550, 300).
        val rotated = s.screenToCanvasCoords(Offset(500f, 500f))
        assertEquals(550f, rotated.x, 0.01f)
        assertEquals(300f, rotated.y, 0.01f)
        s.rotationAngle = 0
        s.mirrorHorizontal = true
        // Mirroring flips the 100 px offset to the left: 450 - 100 = 350.
        assertEquals(Offset(350f, 300f), s.screenToCanvasCoords(Offset(600f, 400f)))
    }

    @Test
    fun `placing pins suggests Pin 1 then Pin 2`() {
        val s = session()
        s.preparePinPlacement(Offset(10f, 10f))
        assertEquals("Pin 1", s.suggestedPinName)
        assertEquals(Offset(10f, 10f), s.pendingPinCoords)
        // The pin dialog's confirm stores "Standard Pin" as base "Pin".
        s.activePageAnnotations.pins.add(PinAnnotation(10f, 10f, type = s.suggestedPinName, baseType = "Pin"))
        // The second suggestion counts the pin just added, which carries baseType "Pin" as the
        // dialog would store it.
        s.preparePinPlacement(Offset(60f, 10f))
        assertEquals("Pin 2", s.suggestedPinName)
    }

    @Test
    fun `photo marks load from the local file, else from the server path`() {
        val s = session()
        val local = File(RuntimeEnvironment.getApplication().cacheDir, "site.jpg").apply { writeBytes(byteArrayOf(1)) }
        // A localPath naming an existing file wins over the url and comes back as a File, not a
        // string.
        assertEquals(local, s.resolvePhotoModel(PhotoAnnotation(url = "/uploads/site.jpg", localPath = local.path)))
        // A relative url is joined to the server base given in session(), while an absolute url is
        // returned unchanged.
        assertEquals("http://127.0.0.1:8080/uploads/site.jpg", s.resolvePhotoModel(PhotoAnnotation(url = "/uploads/site.jpg")))
        assertEquals("https://h/p.jpg", s.resolvePhotoModel(PhotoAnnotation(url = "https://h/p.jpg")))
    }

    @Test
    fun `hit-testing finds pins above shapes, polygon insides, pen strokes and nothing elsewhere`() {
        val page = PageAnnotations(
            pins = mutableListOf(PinAnnotation(150f, 150f, type = "Pin 1")),
            shapes = mutableListOf(
                ShapeAnnotation(type = "rect", x = 100f, y = 100f, x2 = 200f, y2 = 200f),
                ShapeAnnotation(type = "polygon", points = listOf(Point2D(300f, 100f), Point2D(400f, 100f), Point2D(350f, 200f))),
                ShapeAnnotation(type = "pen", points = listOf(Point2D(20f, 300f), Point2D(120f, 300f))),
            ),
        )
        val s = session(page)
        // The pin sits inside the rectangle, so this tap shows pins are checked before shapes.
        assertEquals(SelectedElementRef("pin", 0), s.findElementAtCoords(Offset(150f, 150f)))
        // (195, 196) is inside the rectangle near its corner, about 65 px from the pin.
        assertEquals(SelectedElementRef("shape", 0), s.findElementAtCoords(Offset(195f, 196f)))
        // At y 140 the triangle spans x 320 to 380, so (350, 140) is inside its area, not on an
        // edge.
        assertEquals(SelectedElementRef("shape", 1), s.findElementAtCoords(Offset(350f, 140f)))
        // (70, 310) is 10 px below the pen's only segment at y 300, so a stroke is hit near its
        // line, not only on it.
        assertEquals(SelectedElementRef("shape", 2), s.findElementAtCoords(Offset(70f, 310f)))
        assertNull(s.findElementAtCoords(Offset(600f, 600f)))
    }

    @Test
    fun `moving shifts a shape's points and corners together, a stale index is ignored`() {
        val pen = ShapeAnnotation(type = "pen", x2 = 10f, y2 = 10f, points = listOf(Point2D(0f, 0f), Point2D(10f, 10f)))
        val s = session(PageAnnotations(shapes = mutableListOf(pen)))
        s.shiftElementBy(SelectedElementRef("shape", 0), 3f, 4f)
        val moved = s.activePageAnnotations.shapes[0]
        // The points list and the corner fields move by the same (3, 4). x and y were left unset
        // and end at (3, 4), like the first point.
        assertEquals(listOf(Point2D(3f, 4f), Point2D(13f, 14f)), moved.points)
        assertEquals(listOf(3f, 4f, 13f, 14f), listOf(moved.x, moved.y, moved.x2, moved.y2))
        // Index 5 is past the single shape; the test only requires that no exception escapes.
        s.shiftElementBy(SelectedElementRef("shape", 5), 1f, 1f)
    }

    @Test
    fun `soft angle snap catches cardinals within 3 degrees and only when enabled`() {
        val s = session()
        // 92.5 is 2.5 degrees from 90, inside the 3-degree window.
        assertEquals(90f, s.applySoftAngleSnap(92.5f))
        // 358 is 2 degrees short of 360, which comes back as 0.
        assertEquals(0f, s.applySoftAngleSnap(358f))
        // -30 is brought into 0..360 as 330, which is 30 degrees from every cardinal and so stays
        // unsnapped.
        assertEquals(330f, s.applySoftAngleSnap(-30f))
        s.angleSnapEnabled = false
        assertEquals(92.5f, s.applySoftAngleSnap(92.5f))
    }

    @Test
    fun `clone steps along the row, straightening it, and numbers the pin on`() {
        val s = session(PageAnnotations(pins = mutableListOf(PinAnnotation(100f, 200f, type = "Pin 1"), PinAnnotation(160f, 205f, type = "Pin 2"))))
        s.selectedElement = SelectedElementRef("pin", 1)
        // Pin 2 lies 60 px right of and 5 px below Pin 1. Cloning straightens Pin 2 onto y 200 and
        // adds a pin one 60 px step further on, at (220, 200).
        s.cloneSelectedElement()
        val pins = s.activePageAnnotations.pins
        assertEquals(200f, pins[1].y)
        assertEquals(Triple(220f, 200f, "Pin 3"), Triple(pins[2].x, pins[2].y, pins[2].type))
        assertEquals(SelectedElementRef("pin", 2), s.selectedElement)
        // A horizontal guide is left for the screen to draw along the straightened row.
        assertTrue(s.smartAlignmentGuide!!.isHorizontal)
        // The clone reaches the stored page as well as the active one.
        assertEquals(3, s.allPagesAnnotations[1]!!.pins.size)
    }

    @Test
    fun `undo and redo restore the previous states`() {
        val s = session(PageAnnotations(pins = mutableListOf(PinAnnotation(10f, 10f))))
        s.pushUndoSnapshot() // the page as loaded
        s.activePageAnnotations.pins.add(PinAnnotation(80f, 10f, type = "Pin 2"))
        s.pushUndoSnapshot()
        s.shiftElementBy(SelectedElementRef("pin", 0), 20f, 0f)
        s.pushUndoSnapshot()

        // Three snapshots are stacked: as loaded (one pin at x 10), two pins, then pin 0 moved to
        // 30. Undo from the last returns to the two-pin state, and the stored page follows.
        s.performUndo()
        assertEquals(10f, s.activePageAnnotations.pins[0].x)
        assertEquals(2, s.allPagesAnnotations[1]!!.pins.size)
        s.performUndo()
        s.performUndo() // nothing older than the page as loaded
        assertEquals(1, s.activePageAnnotations.pins.size)
        // Redo replays forward, first to the two-pin state and then to the move, so x ends at 30.
        s.performRedo()
        s.performRedo()
        assertEquals(2, s.activePageAnnotations.pins.size)
        assertEquals(30f, s.activePageAnnotations.pins[0].x)
    }

    @Test
    fun `a clone is undone and redone in one step each`() {
        val s = session(PageAnnotations(pins = mutableListOf(PinAnnotation(100f, 200f, type = "Pin 1"), PinAnnotation(160f, 205f, type = "Pin 2"))))
        s.pushUndoSnapshot() // the page as loaded
        s.selectedElement = SelectedElementRef("pin", 1)
        s.cloneSelectedElement() // the screen's Clone button
        // The test pushed only the loaded page, yet one undo removes the clone and puts Pin 2 back
        // at y 205. So the clone pushes its own snapshot covering both the straightening and the
        // new pin.
        s.performUndo()
        assertEquals(2, s.activePageAnnotations.pins.size)
        assertEquals(205f, s.activePageAnnotations.pins[1].y)
        s.performRedo()
        assertEquals(3, s.activePageAnnotations.pins.size)
    }

    @Test
    fun `a line end snaps to a nearby endpoint, not to its own start`() {
        val s = session(PageAnnotations(shapes = mutableListOf(line(0f, 0f, 100f, 0f))))
        // (96, 5) is about 6.4 px from (100, 0), inside the 10 px radius.
        assertEquals(Offset(100f, 0f), s.findNearestLineEndpoint(Offset(96f, 5f), 10f))
        // With that point excluded, only (0, 0) is left, 96 px away, so nothing is found; a line
        // end cannot snap to its own start.
        assertNull(s.findNearestLineEndpoint(Offset(96f, 5f), 10f, excludePt = Offset(100f, 0f)))
        // (50, 5) is 50 px from both ends.
        assertNull(s.findNearestLineEndpoint(Offset(50f, 5f), 10f))
    }

    @Test
    fun `a line closing a loop of lines turns them into one polygon`() {
        // As the screen adds a line: the new one is stored, then the loop is looked up without it.
        val s = session(PageAnnotations(shapes = mutableListOf(line(0f, 0f, 100f, 0f), line(100f, 0f, 100f, 100f), line(100f, 100f, 2f, 3f))))
        // The open end (2, 3) is about 3.6 px from the first line's start (0, 0), inside the 24 px
        // tolerance, so the three lines form a loop.
        val loop = s.findClosableLineLoop(Offset(100f, 100f), Offset(2f, 3f), 24f, 24f, 2)
        assertNotNull(loop)
        s.mergeClosedLineLoopIntoPolygon(loop!!, "#ff3b30", false, 3f, 7, 2)
        val shapes = s.activePageAnnotations.shapes
        // The lines are replaced, not kept beside the polygon, and the loop yields one corner per
        // line.
        assertEquals(1, shapes.size)
        assertEquals("polygon", shapes[0].type)
        val pts = shapes[0].points!!
        assertEquals(3, pts.size)
        // The open corner is closed on the first line's axis.
        assertTrue(pts.any { kotlin.math.abs(it.y) < 0.01f && kotlin.math.abs(it.x) < 2f })
        // A single line with a segment leaving its end at a right angle closes nothing.
        assertNull(session(PageAnnotations(shapes = mutableListOf(line(0f, 0f, 100f, 0f)))).findClosableLineLoop(Offset(100f, 0f), Offset(100f, 100f), 24f, 24f))
    }

    @Test
    fun `replacing PDF text takes the cell colours and edges detected on the page`() {
        // Yellow cell with a red border (x 10..80, y 5..35) around blue text at baseline y 25.
        val bmp = Bitmap.createBitmap(120, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        val c = Canvas(bmp)
        val red = Paint().apply { color = Color.RED }
        c.drawRect(10f, 5f, 11f, 36f, red)
        c.drawRect(80f, 5f, 81f, 36f, red)
        c.drawRect(10f, 5f, 81f, 6f, red)
        c.drawRect(10f, 35f, 81f, 36f, red)
        // The blue block stands in for glyph ink, lying above the item's baseline at y 25.
        c.drawRect(25f, 17f, 36f, 24f, Paint().apply { color = Color.BLUE })
        val s = session()
        s.bgBitmap = bmp
        val item = PdfTextItem(str = "A1", x = 20f, y = 25f, width = 40f, fontHeight = 10f)
        // Opening the modal samples the background bitmap around the item, fills the replace
        // fields and writes the detected cell box into item.cellProps.
        s.openPdfTextReplaceModal(item)

        assertEquals("A1", s.replaceTextInput)
        assertEquals("#0000ff", s.replaceTextColorHex)
        assertEquals("#ff0000", s.replaceBorderColorHex)
        assertEquals("#ffff00", s.replaceBgColorHex)
        assertTrue(s.replaceBgTransparent)
        val p = item.cellProps!!
        // Edges are relative to the item's x 20 and baseline y 25: left 10 - 20 = -10, right 80 -
        // 20 = 60, top 5 - 25 = -20, bottom 35 - 25 = 10.
        assertEquals(listOf(-10f, 60f, -20f, 10f), listOf(p.boxLeft, p.boxRight, p.boxTop, p.boxBottom))

        // A replacement already made reopens with its own colours, not those found on the page.
        s.activePageAnnotations.texts.add(TextAnnotation(20f, 25f, "B2", color = "#00aa00", hasBorder = false, isPdfReplacement = true))
        // Index 0 is the replacement's position in the texts list.
        s.openEditTextForIndex(0)
        assertEquals(listOf("B2", "#00aa00"), listOf(s.replaceTextInput, s.replaceTextColorHex))
        assertTrue(s.replaceBgTransparent)
        // The stored hasBorder false carries into the modal.
        assertFalse(s.replaceHasBorder)
    }
}
