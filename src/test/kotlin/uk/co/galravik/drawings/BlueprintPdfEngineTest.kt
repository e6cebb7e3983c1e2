/*
 * Checks BlueprintPdfEngine under Robolectric: loading image and PDF pages into bitmaps, pulling
 * positioned text out of a PDF page, drawing each annotation kind onto an Android canvas, and
 * exporting annotated pages as PNG or PDF for sharing. Tests build their inputs on the spot from
 * small white bitmaps, a generated two-page PDF and annotation objects, then read pixels, logged
 * text or page counts back. TextLog records the text the engine draws and the transform it was
 * drawn under. idlingMain lets an export finish its main-thread work while the test thread waits.
 */
package uk.co.galravik.drawings

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.Point2D
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.model.TextAnnotation
import uk.co.galravik.drawings.pdf.BlueprintPdfEngine
import uk.co.galravik.drawings.ui.EditorSessionState

@RunWith(RobolectricTestRunner::class)
class BlueprintPdfEngineTest {
    private lateinit var app: Application
    private lateinit var engine: BlueprintPdfEngine

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Each test gets a fresh engine built on the Robolectric application.
        engine = BlueprintPdfEngine(app)
    }

    // A canvas that also notes every text drawn on it, with the matrix it was drawn under.
    private class TextLog(bmp: Bitmap) : Canvas(bmp) {
        val texts = mutableListOf<String>()
        val matrices = mutableListOf<Matrix>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
            // Each call keeps its own Matrix copy of the canvas transform at that moment, so a
            // test can inspect every label's transform after drawing has ended.
            @Suppress("DEPRECATION") matrices += Matrix(matrix)
            super.drawText(text, x, y, paint)
        }
    }

    /**
     * Every drawing test starts from opaque white, so any pixel that is no longer WHITE was
     * painted.
     */
    private fun white(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    /**
     * Loose thresholds still accept a stroke pixel whose red has been blended toward white at its
     * edges.
     */
    private fun isRed(px: Int) = Color.red(px) > 200 && Color.green(px) < 120 && Color.blue(px) < 120

    /**
     * A 6-unit line width puts each sampled point on an outline well inside the stroke.
     */
    private fun rect(x: Float, y: Float, x2: Float, y2: Float) = ShapeAnnotation(type = "rect", x = x, y = y, x2 = x2, y2 = y2, lineWidth = 6f)

    // Page 1: 200x100 pt, empty. Page 2: 300x200 pt, a black box (x 50..150, y 100..150 from the top)
    // and the blue word "Hello" with its baseline at (180, 50) from the top.
    private fun twoPagePdf(): File {
        val f = File(app.cacheDir, "two-pages.pdf")
        PDDocument().use { doc ->
            doc.addPage(PDPage(PDRectangle(200f, 100f)))
            val p2 = PDPage(PDRectangle(300f, 200f)).also { doc.addPage(it) }
            PDPageContentStream(doc, p2).use { cs ->
                cs.setNonStrokingColor(0f, 0f, 0f)
                // PDF coordinates run up from the bottom-left corner, so this 100x50 box at y 50
                // sits 100..150 from the top of the 200 pt page.
                cs.addRect(50f, 50f, 100f, 50f)
                cs.fill()
                cs.setNonStrokingColor(0f, 0f, 1f)
                cs.beginText()
                cs.setFont(PDType1Font.HELVETICA, 12f)
                // A baseline 150 up from the bottom lies 200 - 150 = 50 from the top.
                cs.newLineAtOffset(180f, 150f)
                cs.showText("Hello")
                cs.endText()
            }
            // Every call rewrites the same cache file, so each test gets an identical document.
            doc.save(f)
        }
        return f
    }

    // Export shares on the main thread, so it runs on IO while the test thread idles the main looper.
    private fun <T> idlingMain(block: suspend () -> T): T {
        // Polls every 5 ms, running any messages queued on the main looper, until the IO job
        // finishes. The final await then returns the job's value, or rethrows its failure on the
        // test thread.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    private fun export(bg: Bitmap, file: File, total: Int, pages: Map<Int, PageAnnotations>, format: String) = idlingMain {
        clearFileProviderCache()
        engine.exportAndShareBlueprint("Ground floor / rev 2", file, bg, 1, total, pages, null, 0, false, format)
    }.getOrThrow()

    @Test
    fun `an image drawing opens at its own size and pixels`() = runBlocking<Unit> {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        Canvas(bmp).drawRect(0f, 0f, 10f, 10f, Paint().apply { color = Color.RED })
        val f = File(app.cacheDir, "plan.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val page = engine.loadBlueprintPage(f)
        // An image has no point size of its own, so its 40x30 pixels serve as both the bitmap size
        // and the page size in points.
        assertEquals(listOf(40, 30), listOf(page.bitmap.width, page.bitmap.height))
        assertEquals(listOf(40f, 30f), listOf(page.widthPt, page.heightPt))
        assertEquals(Color.RED, page.bitmap.getPixel(5, 5))
        assertEquals(Color.BLUE, page.bitmap.getPixel(30, 20))
        assertFalse(page.isFallback)
    }

    @Test
    fun `page 2 of a PDF drawing opens with its content at its size`() = runBlocking<Unit> {
        val page = engine.loadBlueprintPage(twoPagePdf(), 2)
        // Page numbers passed in are 1-based and pageIndex is 0-based, so page 2 reports index 1.
        assertEquals(1, page.pageIndex)
        assertEquals(listOf(300f, 200f), listOf(page.widthPt, page.heightPt))
        // The page renders at 2.25 pixels per point: 300 x 2.25 = 675 and 200 x 2.25 = 450.
        assertEquals(listOf(675, 450), listOf(page.bitmap.width, page.bitmap.height))
        // Pixel (225, 280) is point (100, 124.4), inside the black box spanning x 50..150 and y
        // 100..150 from the top. Pixel (20, 20) is about point (9, 9), which is blank paper.
        val box = page.bitmap.getPixel(225, 280)
        assertTrue(Color.red(box) < 60 && Color.blue(box) < 60)
        assertEquals(Color.WHITE, page.bitmap.getPixel(20, 20))
    }

    @Test
    fun `PDF text is found on its page, anchored at its baseline, and a tap picks it`() = runBlocking<Unit> {
        val items = engine.extractPdfTextItemsAsync(twoPagePdf(), 2)
        val hello = items.single { it.str == "Hello" }
        // x is the word's left edge, where newLineAtOffset placed it.
        assertEquals(180f, hello.x, 1f)
        // findPdfTextItemAtCoords, detectCellProperties and the replacement text all read y as the baseline.
        assertEquals(50f, hello.y, 1.5f)
        assertEquals(12, hello.fontSize) // its size in points, not the glyph's height
        val s = EditorSessionState(engine, "", emptyMap(), null, "")
        s.currentPdfTextItems = items
        // A tap 4 points above the baseline, midway along the word, lands on it. A tap at (20,
        // 180), left of the box on empty paper, finds nothing.
        assertSame(hello, s.findPdfTextItemAtCoords(Offset(hello.x + hello.width / 2f, 46f)))
        assertNull(s.findPdfTextItemAtCoords(Offset(20f, 180f)))
        // Asking for page 3 of the two-page file gives an empty list rather than an error.
        assertTrue(engine.extractPdfTextItemsAsync(twoPagePdf(), 3).isEmpty())
    }

    @Test
    fun `pen, arrow, rectangle, circle and triangle are drawn along their outlines`() {
        val bmp = white(300, 300)
        val shapes = mutableListOf(
            ShapeAnnotation(type = "pen", lineWidth = 6f, points = listOf(Point2D(20f, 50f), Point2D(60f, 50f), Point2D(100f, 50f), Point2D(140f, 50f))),
            ShapeAnnotation(type = "arrow", x = 20f, y = 120f, x2 = 120f, y2 = 120f, lineWidth = 6f),
            ShapeAnnotation(type = "triangle", x = 150f, y = 20f, x2 = 250f, y2 = 100f, lineWidth = 6f),
            ShapeAnnotation(type = "circle", x = 70f, y = 220f, x2 = 70f, y2 = 260f, lineWidth = 6f),
            rect(150f, 150f, 280f, 280f),
        )
        engine.drawAnnotationsOnAndroidCanvas(Canvas(bmp), PageAnnotations(shapes = shapes), null)
        // Each point lies on one outline. These are the pen segment between x 60 and 100, the
        // arrow shaft, and the triangle's edge along y 100. They also include the circle's right
        // edge, 40 px from (70, 220) because (70, 260) is 40 away, and the rectangle's left side
        // at x 150.
        for ((x, y) in listOf(80 to 50, 60 to 120, 200 to 100, 110 to 220, 150 to 200)) {
            assertTrue("no stroke at $x,$y", isRed(bmp.getPixel(x, y)))
        }
        // The middle of the rectangle stays white, so the rectangle is stroked, not filled.
        assertEquals(Color.WHITE, bmp.getPixel(215, 215))
    }

    @Test
    fun `a ruler is labelled in metres once a scale is set`() {
        val ruler = PageAnnotations(shapes = mutableListOf(ShapeAnnotation(type = "ruler", x = 50f, y = 100f, x2 = 250f, y2 = 100f)))
        val scaled = TextLog(white(300, 200))
        // The ruler spans 200 units. With a scale of 100.0 its label is 2.00 m; with no scale, no
        // text is drawn at all.
        engine.drawAnnotationsOnAndroidCanvas(scaled, ruler, 100.0)
        assertTrue(scaled.texts.toString(), "2.00 m" in scaled.texts)
        val unscaled = TextLog(white(300, 200))
        engine.drawAnnotationsOnAndroidCanvas(unscaled, ruler, null)
        assertTrue(unscaled.texts.isEmpty())
    }

    @Test
    fun `pin and note labels stay upright when the view is rotated and mirrored`() {
        val log = TextLog(white(300, 200))
        val marks = PageAnnotations(pins = mutableListOf(PinAnnotation(100f, 100f)), texts = mutableListOf(TextAnnotation(x = 40f, y = 100f, text = "Door")))
        engine.drawAnnotationsOnAndroidCanvas(log, marks, null, canvasRotationAngle = 90, canvasMirrorHorizontal = true)
        // The screen draws the page rotated, then mirrored: with the label's own matrix the sum is no turn or flip.
        val m = FloatArray(9)
        for (label in log.matrices) {
            // Only the first row is checked. A scale of 1 with no skew along x means the label
            // reads left to right, unturned and unflipped, once the screen's rotation and mirror
            // are applied.
            Matrix().apply { postScale(-1f, 1f); postRotate(90f); preConcat(label) }.getValues(m)
            assertEquals(1f, m[Matrix.MSCALE_X], 0.01f)
            assertEquals(0f, m[Matrix.MSKEW_X], 0.01f)
        }
        // The note's own text and the first pin's label, Pin 1, must both be among the drawn
        // texts.
        assertTrue(log.texts.toString(), "Door" in log.texts && "Pin 1" in log.texts)
    }

    @Test
    fun `a text note is drawn with its text on its fill`() {
        val bmp = white(300, 200)
        val log = TextLog(bmp)
        val note = TextAnnotation(x = 40f, y = 100f, text = "Door", bgColor = "#fef08a", hasBorder = false, fontSize = 20)
        engine.drawAnnotationsOnAndroidCanvas(log, PageAnnotations(texts = mutableListOf(note)), null)
        // Exactly one text call is made: the note's words, with no extra label.
        assertEquals(listOf("Door"), log.texts)
        val b = BlueprintPdfEngine.computeTextWorldBounds(note)
        // Four units inside the top-left corner of the note's computed world bounds, the pixel
        // must be the fill colour. With hasBorder false, no border colour lands there.
        assertEquals(Color.parseColor("#fef08a"), bmp.getPixel((b.left + 4f).toInt(), (b.top + 4f).toInt()))
    }

    @Test
    fun `column text splits on newlines, commas, slashes, semicolons, spaces, else into letters`() {
        // Leading and trailing blanks are trimmed and a run of spaces counts as one break. A short
        // token with no separator, such as the 3 characters of R10, falls apart into letters,
        // while the 13-character ThirteenChars stays whole.
        assertEquals(listOf("A", "B"), BlueprintPdfEngine.getStackedLines(" A \n B "))
        assertEquals(listOf("A", "B"), BlueprintPdfEngine.getStackedLines("A, B"))
        assertEquals(listOf("A", "B"), BlueprintPdfEngine.getStackedLines("A/B"))
        assertEquals(listOf("A", "B"), BlueprintPdfEngine.getStackedLines("A;B"))
        assertEquals(listOf("Fire", "exit", "door"), BlueprintPdfEngine.getStackedLines("Fire  exit door"))
        assertEquals(listOf("R", "1", "0"), BlueprintPdfEngine.getStackedLines("R10"))
        assertEquals(listOf("ThirteenChars"), BlueprintPdfEngine.getStackedLines("ThirteenChars"))
    }

    @Test
    fun `history highlights only the chosen user's marks`() {
        val bmp = white(400, 200)
        val pins = mutableListOf(PinAnnotation(100f, 100f, userId = 7), PinAnnotation(300f, 100f, userId = 8))
        engine.drawAnnotationsOnAndroidCanvas(Canvas(bmp), PageAnnotations(pins = pins), null, highlightUserId = 7)
        // Pixel (100, 140) lies 40 px below the chosen user's pin and must be strongly red with
        // little blue. The same spot under the other user's pin stays white.
        val marked = bmp.getPixel(100, 140)
        assertTrue(Color.red(marked) > 230 && Color.blue(marked) < 200)
        assertEquals(Color.WHITE, bmp.getPixel(300, 140))
    }

    @Test
    fun `save as copy renders the marks into a rotated copy and leaves the page alone`() {
        val bg = white(200, 100)
        // A 90-degree turn swaps the sides, so the 200x100 page becomes a 100x200 copy.
        val out = engine.renderAnnotatedBitmap(bg, PageAnnotations(shapes = mutableListOf(rect(20f, 20f, 60f, 60f))), null, rotationAngle = 90)
        assertEquals(listOf(100, 200), listOf(out.width, out.height))
        // Page point (20, 40), on the box's left side, turns to (100 - 40, 20).
        assertTrue(isRed(out.getPixel(60, 20)))
        // The background bitmap is left unchanged; the marks go only into the returned copy.
        assertEquals(Color.WHITE, bg.getPixel(20, 40))
    }

    @Test
    fun `PNG export writes a safely named image with the marks and offers it to share`() {
        val pages = mapOf(1 to PageAnnotations(shapes = mutableListOf(rect(20f, 20f, 60f, 60f))))
        val f = export(white(200, 100), File(app.cacheDir, "unused.png"), 1, pages, "png")
        // The output name comes from the title, not from the passed file. The title is put in
        // lower case and the space-slash-space run becomes one underscore, so Ground floor / rev 2
        // becomes ground_floor_rev_2.
        assertEquals("ground_floor_rev_2.png", f.name)
        val png = BitmapFactory.decodeFile(f.path)
        assertEquals(listOf(200, 100), listOf(png.width, png.height))
        // The image keeps the page's 200x100 size and carries the rectangle's left side at x 20.
        assertTrue(isRed(png.getPixel(20, 40)))
        // Sharing starts a chooser that wraps the send intent, and the send intent's stream URI
        // belongs to the app's file provider authority.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("uk.co.galravik.drawings.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun `PDF export writes the page, or every page of the drawing`() {
        val pdf = twoPagePdf()
        val bg = runBlocking { engine.loadBlueprintPage(pdf, 1) }.bitmap
        // With two pages in total, pdf writes only the current page, while pdf-all writes both,
        // here with a pin on page 2.
        val one = export(bg, pdf, 2, emptyMap(), "pdf")
        val all = export(bg, pdf, 2, mapOf(2 to PageAnnotations(pins = mutableListOf(PinAnnotation(20f, 20f)))), "pdf-all")
        assertEquals("ground_floor_rev_2.pdf", one.name)
        assertEquals(1, PDDocument.load(one).use { it.numberOfPages })
        assertEquals(2, PDDocument.load(all).use { it.numberOfPages })
    }
}
