/*
 * Turns blueprint files into bitmaps, draws user annotations over them, and exports or merges the
 * results as PNG or PDF. loadBlueprintPage rasterises one PDF page with PdfRenderer or decodes an
 * image file. extractPdfTextItems uses PDFBox to collect glyph positions and join them into runs,
 * which detectCellProperties can then sample against a page bitmap to guess cell colours and
 * borders. drawAnnotationsOnAndroidCanvas paints every annotation layer in a fixed order, reusing
 * two Paint fields that it resets on entry, and renderAnnotatedBitmap wraps it for a copy of a
 * page bitmap before mirroring and rotating the result. The companion's bounds helpers use the
 * same sizes as the drawing code, so eraser tints and selection frames line up with what is drawn.
 */
package uk.co.galravik.drawings.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.galravik.drawings.model.CellProperties
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PdfTextItem
import uk.co.galravik.drawings.model.PhotoAnnotation
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.PinCatalog
import uk.co.galravik.drawings.model.SelectionManipMode
import uk.co.galravik.drawings.model.ShapeAnnotation
import uk.co.galravik.drawings.model.TextAnnotation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds the Context used for the PDFBox loader, the content resolver and the cache directory, plus
 * paints reused by the drawing code. Calls to the drawing method on one instance must not overlap,
 * because both reusable paints are shared mutable state.
 */
class BlueprintPdfEngine(private val context: Context) {

    val bitmapFilterPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shape and fill paint shared by every drawAnnotationsOnAndroidCanvas call; it is reset on
     * entry so a style, stroke width or path effect from the previous frame never leaks into the
     * next one.
     */
    private val reusablePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text counterpart of reusablePaint, also passed to the bounds helpers so boxes are measured
     * with the same paint that draws the text.
     */
    private val reusableTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    companion object {
        // Pixel limit for the longest side of a rendered PDF page bitmap; loadBlueprintPage lowers
        // its render scale so that side never exceeds it.
        const val MAX_HIRES_TEXTURE_PX = 3600f
        const val PDF_VIEWPORT_SCALE = 1.5f
        // Measuring paint used by the bounds helpers when the caller passes none; each helper sets
        // typeface and text size before measuring, so state left by an earlier call does not
        // change results.
        private val boundsMeasurePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Null, blank or the word transparent in any case give Color.TRANSPARENT regardless of
        // fallback; any string Color.parseColor rejects gives fallback instead. Surrounding spaces
        // are trimmed first, so " #FF0000 " still parses.
        fun parseHexColor(hex: String?, fallback: Int = Color.RED): Int {
            if (hex.isNullOrBlank() || hex.equals("transparent", ignoreCase = true)) return Color.TRANSPARENT
            return try {
                Color.parseColor(hex.trim())
            } catch (_: Exception) {
                fallback
            }
        }

        // Splits label text by the first separator found in a fixed priority: newline, comma,
        // slash, semicolon, then runs of whitespace when the text is longer than two characters.
        // Without separators, text of up to 12 characters becomes one line per character and
        // longer text stays whole. Examples: "A, B" gives [A, B], "12 34" gives [12, 34], "ROOM"
        // gives [R, O, O, M]. Empty pieces are dropped and null or blank input gives an empty
        // list.
        fun getStackedLines(text: String?): List<String> {
            val raw = text?.trim() ?: ""
            if (raw.isEmpty()) return emptyList()
            if (raw.contains('\n'))
                return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            if (raw.contains(','))
                return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (raw.contains('/'))
                return raw.split('/').map { it.trim() }.filter { it.isNotEmpty() }
            if (raw.contains(';'))
                return raw.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            if (raw.contains(' ') && raw.length > 2)
                return raw.split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            if (raw.length <= 12)
                return raw.map { it.toString() }
            return listOf(raw)
        }

        // Measures a text annotation's box relative to its anchor, with the first baseline at y =
        // 0, and writes the result into computedLeft, computedTop, computedWidth and
        // computedHeight as a side effect. Font size is floored at 6, the widest line at 10, and
        // line spacing is 1.3 times the font size. Texts that are not PDF replacements are always
        // measured bold, matching how they are drawn.
        fun computeTextLocalBounds(textObj: TextAnnotation, paintToUse: Paint? = null): RectF {
            val fontSize = textObj.fontSize.coerceAtLeast(6).toFloat()
            val isBold = textObj.fontWeight.equals("bold", ignoreCase = true) || textObj.fontWeight == "600" || !textObj.isPdfReplacement
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tp.textSize = fontSize
            
            val isColumn = textObj.layout == "column" || textObj.layout == "column-stacked"
            // Column layouts measure the stacked lines from getStackedLines and other layouts
            // split only on newlines; this must match the split the drawing code uses or the box
            // and the text drift apart.
            val lines = if (isColumn) getStackedLines(textObj.text) else textObj.text.split("\n")
            val lineHeightMult = 1.3f
            val lineHeight = lineHeightMult * fontSize
            
            var maxLineWidth = 10f
            for (l in lines) {
                val w = tp.measureText(l)
                if (w > maxLineWidth) maxLineWidth = w
            }
            
            // PDF replacement cells reuse the box found by detectCellProperties as padding:
            // boxLeft gives the side padding, the gap between boxTop and the glyph top gives
            // padTop, and boxBottom gives padBottom, each with a small floor.
            return if (textObj.isPdfReplacement) {
                // Counts full line spacing between lines but one font size for the last line;
                // three lines at 10 pt give 2 × 13 + 10 = 36.
                val totalTextHeight = if (lines.isNotEmpty()) (lines.size - 1) * lineHeight + fontSize else fontSize
                val origBoxLeft = textObj.boxLeft
                val origBoxRight = textObj.boxRight
                val origBoxTop = textObj.boxTop
                val origBoxBottom = textObj.boxBottom
                
                // Example: fontSize 12, boxLeft -8, boxTop -17 and boxBottom 5 give padX 8, padTop
                // |-17 + 12| = 5 and padBottom 5, so the new cell starts at (-8, -17), the same
                // corner as the detected box. Column layouts ignore boxLeft and pad by 0.45 of the
                // font size, at least 6.
                val padX = if (isColumn) (0.45f * fontSize).coerceAtLeast(6f) else abs(origBoxLeft).coerceAtLeast(6f)
                val padTop = abs(origBoxTop + fontSize).coerceAtLeast(4f)
                val padBottom = abs(origBoxBottom).coerceAtLeast(4f)
                
                val newCellX = -padX
                val newCellY = -fontSize - padTop
                // When the layout is a column or the text has been turned away from its original
                // rotation, the cell is rebuilt from the text alone; otherwise it never shrinks
                // below the original detected width, so edited text still covers the printed cell.
                val newCellW = if (isColumn || textObj.origRotation != textObj.rotation) {
                    (padX * 2f + maxLineWidth)
                } else {
                    val oldCellW = origBoxRight - origBoxLeft
                    kotlin.math.max(oldCellW, padX * 2f + maxLineWidth)
                }
                // Height follows the same rule; one 12 pt line gives 12 + 5 + 5 = 22, equal to an
                // original box of 5 - (-17) = 22, so the cell keeps its size.
                val newCellH = if (isColumn || textObj.origRotation != textObj.rotation) {
                    totalTextHeight + padTop + padBottom
                } else {
                    val oldCellH = origBoxBottom - origBoxTop
                    kotlin.math.max(oldCellH, totalTextHeight + padTop + padBottom)
                }
                textObj.computedLeft = newCellX
                textObj.computedTop = newCellY
                textObj.computedWidth = newCellW
                textObj.computedHeight = newCellH
                RectF(newCellX, newCellY, newCellX + newCellW, newCellY + newCellH)
            } else {
                // Standard notes pad by 35% of the font size sideways (at least 8) and 25%
                // vertically (at least 5); the glyph span runs from 0.76 of the font size above
                // the first baseline to 0.14 below the last.
                val padX = (fontSize * 0.35f).coerceAtLeast(8f)
                val padY = (fontSize * 0.25f).coerceAtLeast(5f)
                
                // Example at fontSize 20 with one line: padX 8, padY 5, textTop -15.2 and
                // textBottom 2.8, so the box starts at (-8, -20.2) with width 16 plus the line
                // width and height 18 + 10 = 28.
                val textTop = -fontSize * 0.76f
                val numLines = lines.size.coerceAtLeast(1)
                val textBottom = (numLines - 1) * lineHeight + (fontSize * 0.14f)
                
                val rx = -padX
                val ry = textTop - padY
                val rw = (padX * 2f) + maxLineWidth
                val rh = (textBottom - textTop) + (padY * 2f)
                textObj.computedLeft = rx
                textObj.computedTop = ry
                textObj.computedWidth = rw
                textObj.computedHeight = rh
                RectF(rx, ry, rx + rw, ry + rh)
            }
        }

        // Shifts the local box by the anchor; the result ignores the text's own rotation and any
        // canvas rotation, so it is an axis-aligned box around the unrotated text.
        fun computeTextWorldBounds(textObj: TextAnnotation, paintToUse: Paint? = null): RectF {
            val local = computeTextLocalBounds(textObj, paintToUse)
            return RectF(
                textObj.x + local.left,
                textObj.y + local.top,
                textObj.x + local.right,
                textObj.y + local.bottom
            )
        }

        // Mirrors the pin drawing: the label is measured in 10 pt bold, as its pill is drawn, and
        // the half width is the larger of half the label plus 9 or 18, from 34 above the anchor
        // with a label (18 without) to 17 below. Scale at or below 0.1 counts as 1. Example: a
        // 40-wide label at scale 2 gives a half width of (20 + 9) × 2 = 58 and a box from y - 68
        // to y + 34. Rotation is not applied.
        fun computePinWorldBounds(pin: PinAnnotation, paintToUse: Paint? = null): RectF {
            val pinScale = if (pin.scale > 0.1f) pin.scale else 1f
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 10f
            val textW = if (pin.type.isNotBlank()) tp.measureText(pin.type) else 0f
            val labelHalfWidth = if (pin.type.isNotBlank()) textW / 2f + 9f else 18f
            val halfWidth = (labelHalfWidth.coerceAtLeast(18f)) * pinScale
            val topPadding = (if (pin.type.isNotBlank()) -34f else -18f) * pinScale
            val botPadding = 17f * pinScale
            return RectF(
                pin.x - halfWidth,
                pin.y + topPadding,
                pin.x + halfWidth,
                pin.y + botPadding
            )
        }

        // Same construction as computePinWorldBounds with the larger photo marker: minimum half
        // width 22, top 38 above the anchor with a caption or 22 without, bottom 22 below, all
        // times the effective scale.
        fun computePhotoWorldBounds(photo: PhotoAnnotation, paintToUse: Paint? = null): RectF {
            val photoScale = if (photo.scale > 0.1f) photo.scale else 1f
            val tp = paintToUse ?: boundsMeasurePaint
            tp.typeface = Typeface.DEFAULT_BOLD
            tp.textSize = 10f
            val textW = if (photo.caption.isNotBlank()) tp.measureText(photo.caption) else 0f
            val captionHalfWidth = if (photo.caption.isNotBlank()) textW / 2f + 9f else 22f
            val halfWidth = (captionHalfWidth.coerceAtLeast(22f)) * photoScale
            val topPadding = (if (photo.caption.isNotBlank()) -38f else -22f) * photoScale
            val botPadding = 22f * photoScale
            return RectF(
                photo.x - halfWidth,
                photo.y + topPadding,
                photo.x + halfWidth,
                photo.y + botPadding
            )
        }
    }

    /**
     * Any failure while initialising the PDFBox resources is swallowed by runCatching, so
     * constructing the engine never throws from here; extraction problems then surface in
     * extractPdfTextItems, which returns an empty list.
     */
    init {
        // Register PDFBox Android resources.
        runCatching {
            PDFBoxResourceLoader.init(context.applicationContext)
        }
    }

    /**
     * Loads and renders a specific PDF file or page.
     */
    suspend fun loadBlueprintPage(file: File, pageNumber: Int = 1): RenderedBlueprintPage = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; a missing file throws IOException before any decoding starts.
        if (!file.exists()) {
            throw IOException("Blueprint file does not exist: ${file.absolutePath}")
        }

        // 1. Check if it's a PDF or image
        val extension = file.extension.lowercase(Locale.getDefault())
        // Only the .pdf extension, compared case-insensitively, selects the PDF path; every other
        // extension is decoded as an image, and a file BitmapFactory cannot read throws
        // IOException.
        val isPdf = extension == "pdf"

        if (!isPdf) {
            // Non-PDF files are decoded as images
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
                // Image files have no point size, so the bitmap's pixel dimensions are reported as
                // widthPt and heightPt and the page index is always 0.
                return@withContext RenderedBlueprintPage(
                    bitmap = bitmap,
                    widthPt = bitmap.width.toFloat(),
                    heightPt = bitmap.height.toFloat(),
                    pageIndex = 0,
                    isFallback = false
                )
            } else {
                throw IOException("Could not decode image file.")
            }
        }

        // 2. Open as PDF
        try {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            
            val totalPages = renderer.pageCount
            // Clamps the 1-based pageNumber into the document, so 0 or a number past the end gives
            // the first or last page. A document with no pages makes the range 0..-1 empty and
            // coerceIn throws IllegalArgumentException, which the catch logs and rethrows.
            val targetIndex = (pageNumber - 1).coerceIn(0, totalPages - 1)

            val page = renderer.openPage(targetIndex)
            val pWidth = page.width.toFloat()
            val pHeight = page.height.toFloat()

            // Scale down if the page would exceed the texture limit
            var scale = 2.25f
            // The default render is 2.25 pixels per point. An A4 page of 595 × 842 points keeps
            // 2.25 and yields a 1339 × 1895 bitmap; a 2384 × 3370 page would be 7583 pixels tall,
            // so scale drops to 3600 / 3370 ≈ 1.068, giving about 2547 × 3600.
            val longestSide = max(pWidth, pHeight)
            if (longestSide * scale > MAX_HIRES_TEXTURE_PX) {
                scale = MAX_HIRES_TEXTURE_PX / longestSide
            }

            val destBitmapWidth = (pWidth * scale).roundToInt()
            val destBitmapHeight = (pHeight * scale).roundToInt()

            val bitmap = Bitmap.createBitmap(destBitmapWidth, destBitmapHeight, Bitmap.Config.ARGB_8888)
            // Erasing to white before rendering keeps areas the page leaves transparent white in
            // the resulting bitmap.
            bitmap.eraseColor(Color.WHITE) // White background for transparent pages

            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            // The page is closed before the renderer and the renderer before its descriptor;
            // PdfRenderer allows only one open page and needs the descriptor while it is open.
            page.close()
            renderer.close()
            pfd.close()

            // widthPt and heightPt stay in PDF points while the bitmap is larger by the render
            // scale, so bitmap pixels divided by bitmap.width / widthPt give points.
            return@withContext RenderedBlueprintPage(
                bitmap = bitmap,
                widthPt = pWidth,
                heightPt = pHeight,
                pageIndex = targetIndex,
                isFallback = false
            )
        } catch (e: Exception) {
            // Logs and rethrows the same exception, so the caller still sees the original failure.
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Extracts positioned text spans from a PDF page using PDFBox.
     */
    suspend fun extractPdfTextItemsAsync(pdfFile: File, pageNumber1Based: Int): List<PdfTextItem> = withContext(Dispatchers.IO) {
        // Moves the blocking PDFBox parse onto the IO dispatcher; the result holds one item per
        // joined run of glyphs, or is empty on any failure.
        extractPdfTextItems(pdfFile, pageNumber1Based)
    }

    private fun extractPdfTextItems(pdfFile: File, pageNumber1Based: Int): List<PdfTextItem> {
        val items = mutableListOf<PdfTextItem>()
        try {
            // An out-of-range page number returns an empty list straight from the function, and
            // use still closes the document on that return.
            PDDocument.load(pdfFile).use { doc ->
                if (pageNumber1Based < 1 || pageNumber1Based > doc.numberOfPages) return emptyList()

                // Collect each glyph position reported by the PDFBox text stripper.
                val stripper = object : PDFTextStripper() {
                    // Ignores the joined text argument and records every TextPosition on its own,
                    // so each item starts as a single glyph with its own position, width and
                    // rotation.
                    override fun writeString(text: String, textPositions: List<TextPosition>) {
                        for (tp in textPositions) {
                            val rotDeg = tp.rotation
                            val x = tp.x
                            val y = tp.y
                            val fWidth = tp.width
                            // Glyph heights of 2 or less are replaced by 11, giving the joining
                            // step and later box sizing a usable line height.
                            val fHeight = tp.height.takeIf { it > 2f } ?: 11f
                            items.add(
                                PdfTextItem(
                                    str = tp.unicode,
                                    x = x,
                                    y = y,
                                    width = fWidth,
                                    fontHeight = fHeight,
                                    fontSize = tp.fontSizeInPt.toInt(),
                                    angleDeg = rotDeg,
                                    angleRad = rotDeg * PI.toFloat() / 180f
                                )
                            )
                        }
                    }
                }
                // Setting start and end to the same page makes getText walk only that page; its
                // returned string is discarded because writeString has already filled items.
                stripper.startPage = pageNumber1Based
                stripper.endPage = pageNumber1Based
                stripper.getText(doc)
            }
        } catch (e: Exception) {
            // Any parse failure is logged and becomes an empty list, so callers cannot tell a
            // failure from a page without text.
            e.printStackTrace()
            return emptyList()
        }

        if (items.isEmpty()) return emptyList()

        // Coalesce adjacent spans on the same baseline
        val coalesced = mutableListOf<PdfTextItem>()
        // cur starts as a copy so the str and width updates below change only the run being built,
        // not the collected glyph.
        var cur = items[0].copy()
        for (i in 1 until items.size) {
            val cand = items[i]
            val angleDiff = abs(cand.angleDeg - cur.angleDeg)
            val hDiff = abs(cand.fontHeight - cur.fontHeight)
            
            // Projects the candidate's offset onto the run's baseline direction: u is the distance
            // along the baseline and v the distance across it, so rotated text joins by the same
            // rules as horizontal text.
            val cosA = cos(cur.angleRad)
            val sinA = sin(cur.angleRad)
            val dx = cand.x - cur.x
            val dy = cand.y - cur.y
            val u = (dx * cosA + dy * sinA)
            val v = (-dx * sinA + dy * cosA)
            // gap is the space between the end of the run and the candidate; cur.width grows as
            // glyphs join, so it always measures from the run's first glyph.
            val gap = u - cur.width

            // Joins when angles differ by at most 2 degrees, heights by at most 3, the candidate
            // lies within 3 of the baseline and the gap is from -2 (slight overlap) to 1.4 font
            // heights. Example: a run at x 100, width 6, height 10, angle 0, and a glyph at x 108
            // on the same y give u 8, v 0, gap 2; it joins, 2 exceeds 0.18 × 10 = 1.8 so a space
            // is inserted, and width becomes max(6, 8 + 6) = 14.
            if (angleDiff <= 2 && hDiff <= 3.0f && abs(v) <= 3.0f && gap >= -2.0f && gap <= cur.fontHeight * 1.4f) {
                val space = if (gap > cur.fontHeight * 0.18f) " " else ""
                cur.str += space + cand.str
                cur.width = max(cur.width, u + cand.width)
            } else {
                // Only the run being built is compared, so glyphs must arrive one after another to
                // join; a glyph that fails any test closes the run and starts a new one.
                coalesced.add(cur)
                cur = cand.copy()
            }
        }
        coalesced.add(cur)
        return coalesced
    }

    /**
     * Samples pixels around a text item in its local, rotated coordinate system to detect
     * the background colour, the text colour and the surrounding cell border.
     */
    fun detectCellProperties(bgBitmap: Bitmap, item: PdfTextItem): CellProperties {
        // Values kept when nothing is detected: a box 8 beyond the text sideways, 5 above the
        // glyph height and 5 below the baseline; the border width of 3 passes through to the
        // result unchanged.
        val defaultProps = CellProperties(
            bgColor = "",
            textColor = "",
            hasBorder = true,
            borderColor = "",
            borderWidth = 3f,
            boxLeft = -8f,
            boxRight = item.width + 8f,
            boxTop = -item.fontHeight - 5f,
            boxBottom = 5f
        )

        val cosA = cos(item.angleRad)
        val sinA = sin(item.angleRad)

        // Maps a point in the item's rotated frame, x along the baseline and negative y above it,
        // to a bitmap pixel, treating item.x and item.y as pixel coordinates of bgBitmap with no
        // scaling. Points outside the bitmap give null, which every caller skips.
        fun getPixelAtLocal(lx: Float, ly: Float): Int? {
            val cx = (item.x + lx * cosA - ly * sinA).roundToInt()
            val cy = (item.y + lx * sinA + ly * cosA).roundToInt()
            if (cx < 0 || cx >= bgBitmap.width || cy < 0 || cy >= bgBitmap.height) return null
            return bgBitmap.getPixel(cx, cy)
        }

        // 1. Calculate Background Color
        val colorCounts = mutableMapOf<Int, Int>()
        var maxCnt = 0
        var maxColor = Color.WHITE
        
        // Steps are about a twelfth of the text width and a sixth of its height, never closer than
        // 2 pixels, so short items are still sampled several times.
        val stepX = max(2f, item.width / 12f)
        val stepY = max(2f, item.fontHeight / 6f)
        
        var lx = -8f
        while (lx <= item.width + 8f) {
            var ly = -item.fontHeight - 6f
            while (ly <= 6f) {
                val p = getPixelAtLocal(lx, ly)
                if (p != null) {
                    // Each channel is rounded down to a multiple of 8 so near-identical shades
                    // vote together; 203 and 200 both fall into 200. The winner is the raw pixel
                    // that last set a new highest count, and ties keep the bucket that reached the
                    // count first.
                    val qr = (Color.red(p) / 8) * 8
                    val qg = (Color.green(p) / 8) * 8
                    val qb = (Color.blue(p) / 8) * 8
                    val qPacked = Color.rgb(qr, qg, qb)
                    val count = (colorCounts[qPacked] ?: 0) + 1
                    colorCounts[qPacked] = count
                    if (count > maxCnt) {
                        maxCnt = count
                        maxColor = p
                    }
                }
                ly += stepY
            }
            lx += stepX
        }
        
        val domR = Color.red(maxColor)
        val domG = Color.green(maxColor)
        val domB = Color.blue(maxColor)
        // Colour strings are lowercase #rrggbb; alpha is dropped.
        val detectedBgColor = String.format("#%02x%02x%02x", domR, domG, domB)

        // 2. Contrast Text Color Scan
        var maxContrast = 0
        // Scans the glyph area on a 2-pixel grid and keeps the pixel farthest from the background
        // by summed absolute RGB difference, counting only differences above 60. Example: on a
        // white background a black pixel scores 765 and beats a grey one scoring 300. If no pixel
        // passes, the preset string stays.
        var detectedTextColor = "#0000cc"
        
        var tx = 0f
        while (tx <= item.width) {
            var ty = -item.fontHeight
            while (ty <= 0f) {
                val p = getPixelAtLocal(tx, ty)
                if (p != null) {
                    val r = Color.red(p)
                    val g = Color.green(p)
                    val b = Color.blue(p)
                    val diff = abs(r - domR) + abs(g - domG) + abs(b - domB)
                    if (diff > maxContrast && diff > 60) {
                        maxContrast = diff
                        detectedTextColor = String.format("#%02x%02x%02x", r, g, b)
                    }
                }
                ty += 2f
            }
            tx += 2f
        }

        // 3. Find Box Border and its Color
        var detectedBoxLeft = -8f
        // The four scans run outward from the text along its middle lines and stop at the first
        // pixel whose RGB difference from the background exceeds 50; a direction that finds none
        // keeps its default edge.
        var detectedBoxRight = item.width + 8f
        var detectedBoxTop = -item.fontHeight - 5f
        var detectedBoxBottom = 5f
        // Border colour starts as the text colour and only the left scan replaces it; the other
        // three scans set positions only.
        var detectedBorderColor = detectedTextColor

        val midYDet = -item.fontHeight / 2f
        val midXDet = item.width / 2f

        fun isBorderPixel(p: Int?): Boolean {
            if (p == null) return false
            val r = Color.red(p)
            val g = Color.green(p)
            val b = Color.blue(p)
            val sum = abs(r - domR) + abs(g - domG) + abs(b - domB)
            return sum > 50
        }

        // Scan Left
        var scanLx = -2
        // The left scan covers -2 to -75, one pixel at a time, at half the glyph height above the
        // baseline.
        while (scanLx > -76) {
            val p = getPixelAtLocal(scanLx.toFloat(), midYDet)
            if (isBorderPixel(p)) {
                detectedBoxLeft = scanLx.toFloat()
                if (p != null) {
                    detectedBorderColor = String.format("#%02x%02x%02x", Color.red(p), Color.green(p), Color.blue(p))
                }
                break
            }
            scanLx -= 1
        }

        // Scan Right
        var scanRx = item.width.toInt() + 2
        // The right scan starts 2 past the truncated item width and ends 75 past it.
        val targetRx = item.width.toInt() + 75
        while (scanRx <= targetRx) {
            val p = getPixelAtLocal(scanRx.toFloat(), midYDet)
            if (isBorderPixel(p)) {
                detectedBoxRight = scanRx.toFloat()
                break
            }
            scanRx += 1
        }

        // Scan Top
        var scanTy = -item.fontHeight.toInt() - 2
        // The top scan climbs 44 pixels starting 2 above the glyph height; the bottom scan below
        // walks from 2 to 45 under the baseline.
        val targetTy = -item.fontHeight.toInt() - 45
        while (scanTy >= targetTy) {
            val p = getPixelAtLocal(midXDet, scanTy.toFloat())
            if (isBorderPixel(p)) {
                detectedBoxTop = scanTy.toFloat()
                break
            }
            scanTy -= 1
        }

        // Scan Bottom
        var scanBy = 2
        while (scanBy <= 45) {
            val p = getPixelAtLocal(midXDet, scanBy.toFloat())
            if (isBorderPixel(p)) {
                detectedBoxBottom = scanBy.toFloat()
                break
            }
            scanBy += 1
        }

        // hasBorder is true in every result, whether or not any scan found an edge.
        return defaultProps.copy(
            bgColor = detectedBgColor,
            textColor = detectedTextColor,
            hasBorder = true,
            borderColor = detectedBorderColor,
            boxLeft = detectedBoxLeft,
            boxRight = detectedBoxRight,
            boxTop = detectedBoxTop,
            boxBottom = detectedBoxBottom
        )
    }

    /**
     * Draws annotations onto a mutable ARGB_8888 copy so the source page bitmap is left untouched,
     * then applies the view transform to the whole image. Annotations use unrotated page
     * coordinates; rotation and mirror are passed to the drawing so labels are counter-transformed
     * and come out upright.
     */
    fun renderAnnotatedBitmap(
        bgBitmap: Bitmap,
        annotations: PageAnnotations,
        scaleRatio: Double?,
        rotationAngle: Int = 0,
        mirrorHorizontal: Boolean = false,
        highlightUserId: Int? = null
    ): Bitmap {
        val copy = bgBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(copy)

        drawAnnotationsOnAndroidCanvas(canvas, annotations, scaleRatio, rotationAngle, mirrorHorizontal, highlightUserId)

        return if (rotationAngle == 0 && !mirrorHorizontal) {
            copy
        } else {
            // postScale then postRotate mirrors first and rotates second, both about the bitmap
            // centre; Bitmap.createBitmap sizes the output to the transformed bounds, so a 1000 ×
            // 600 bitmap rotated 90 degrees becomes 600 × 1000.
            val matrix = Matrix()
            if (mirrorHorizontal) matrix.postScale(-1f, 1f, copy.width / 2f, copy.height / 2f)
            if (rotationAngle != 0) matrix.postRotate(rotationAngle.toFloat(), copy.width / 2f, copy.height / 2f)
            Bitmap.createBitmap(copy, 0, 0, copy.width, copy.height, matrix, true)
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; NO_WRAP keeps the Base64 text on
     * one line, as a data URL needs.
     */
    fun encodeBitmapToDataUrlPng(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bytes = baos.toByteArray()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/png;base64,$base64"
    }

    /**
     * Paints in a fixed order so later layers cover earlier ones: user highlights, area shapes,
     * texts, pins, line-like shapes, photos, eraser tints and the selection frame. Coordinates are
     * page coordinates; canvasRotationAngle and canvasMirrorHorizontal describe the view transform
     * applied to the result, as renderAnnotatedBitmap does, and are undone locally around texts,
     * pins and photos.
     */
    fun drawAnnotationsOnAndroidCanvas(
        canvas: Canvas,
        annotations: PageAnnotations,
        scaleRatio: Double?,
        canvasRotationAngle: Int = 0,
        canvasMirrorHorizontal: Boolean = false,
        highlightUserId: Int? = null,
        isEraserActive: Boolean = false,
        selectedType: String? = null,
        selectedIndex: Int? = null,
        selectionManipMode: SelectionManipMode = SelectionManipMode.MOVE,
        inProgressShape: ShapeAnnotation? = null
    ) {
        // reset also clears the flags, so anti-aliasing is switched back on right after it.
        val p = reusablePaint.apply { reset(); flags = Paint.ANTI_ALIAS_FLAG }
        val tp = reusableTextPaint.apply { reset(); flags = Paint.ANTI_ALIAS_FLAG }

        // 1. Highlight the annotations of the given user
        if (highlightUserId != null && highlightUserId > 0) {
            // Reached only for a positive user id; each matching annotation gets a translucent
            // disc of radius 45 centred on its anchor.
            p.style = Paint.Style.FILL
            p.color = Color.argb(105, 245, 158, 11) // Amber highlight overlay
            
            for (pin in annotations.pins.filter { it.userId == highlightUserId }) {
                canvas.drawCircle(pin.x, pin.y, 45f, p)
            }
            for (textObj in annotations.texts.filter { it.userId == highlightUserId }) {
                canvas.drawCircle(textObj.x, textObj.y, 45f, p)
            }
            for (photo in annotations.photos.filter { it.userId == highlightUserId }) {
                canvas.drawCircle(photo.x, photo.y, 45f, p)
            }
            for (sh in annotations.shapes.filter { it.userId == highlightUserId }) {
                // Freehand and polygon shapes use their first point, falling back to x and y when
                // they have no points; other shapes use x and y.
                val cx = if (sh.type in listOf("pen", "polygon")) sh.points?.firstOrNull()?.x ?: sh.x else sh.x
                val cy = if (sh.type in listOf("pen", "polygon")) sh.points?.firstOrNull()?.y ?: sh.y else sh.y
                canvas.drawCircle(cx, cy, 45f, p)
            }
        }

        // 2. Render Shapes (Rectangles, Circles, Polygons, and Triangles) under other items
        val allShapes = annotations.shapes + if (inProgressShape != null) listOf(inProgressShape) else emptyList()
        // The shape being drawn is appended after the stored shapes, so it paints over them in
        // both shape passes but gets no eraser tint and cannot be selected.
        for (shape in allShapes) {
            val pts = shape.points
            // A line with three or more points counts as a closed polygon here and is skipped in
            // the line pass; a polygon with fewer than three points matches none of the branches
            // below and draws nothing.
            val isPoly = shape.type == "polygon" || (shape.type == "line" && !pts.isNullOrEmpty() && pts.size >= 3)
            // This pass takes polygons and every type other than line, arrow, ruler and pen;
            // besides rect, circle and triangle, such types only get an empty save and restore.
            if (isPoly || !listOf("line", "arrow", "ruler", "pen").contains(shape.type)) {
                val baseColor = parseHexColor(shape.color, Color.RED)
                // Fills use the shape colour at alpha 108 of 255 so the page shows through;
                // outlines use the full colour.
                val alphaFill = Color.argb(108, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
                
                // Stroke width is at least 1, so a zero lineWidth still draws a thin outline when
                // one is shown.
                p.strokeWidth = shape.lineWidth.coerceAtLeast(1f)
                p.strokeCap = Paint.Cap.ROUND
                p.strokeJoin = Paint.Join.ROUND

                val minX = if (isPoly && !pts.isNullOrEmpty()) pts.minOf { it.x } else min(shape.x, shape.x2)
                val maxX = if (isPoly && !pts.isNullOrEmpty()) pts.maxOf { it.x } else max(shape.x, shape.x2)
                val minY = if (isPoly && !pts.isNullOrEmpty()) pts.minOf { it.y } else min(shape.y, shape.y2)
                val maxY = if (isPoly && !pts.isNullOrEmpty()) pts.maxOf { it.y } else max(shape.y, shape.y2)
                // Rotation pivots on (x, y) for circles and on the bounding box centre for the
                // rest; a rect from (10, 20) to (50, 60) turns about (30, 40).
                val sCx = if (shape.type == "circle") shape.x else (minX + maxX) / 2f
                val sCy = if (shape.type == "circle") shape.y else (minY + maxY) / 2f

                canvas.save()
                if (shape.rotation != 0f) {
                    canvas.rotate(shape.rotation, sCx, sCy)
                }
                // An outline is drawn when lineWidth is positive or the shape is unfilled, so no
                // shape is left with neither fill nor outline.
                val hasShapeBorder = shape.lineWidth > 0f || !shape.fill

                if (isPoly && !pts.isNullOrEmpty() && pts.size >= 3) {
                    val pathPoly = Path()
                    pathPoly.moveTo(pts[0].x, pts[0].y)
                    for (i in 1 until pts.size) {
                        pathPoly.lineTo(pts[i].x, pts[i].y)
                    }
                    pathPoly.close()

                    if (shape.fill) {
                        p.style = Paint.Style.FILL
                        p.color = alphaFill
                        canvas.drawPath(pathPoly, p)
                    }
                    if (hasShapeBorder) {
                        p.style = Paint.Style.STROKE
                        p.color = baseColor
                        canvas.drawPath(pathPoly, p)
                    }
                } else if (shape.type == "rect") {
                    if (shape.fill) {
                        p.style = Paint.Style.FILL
                        p.color = alphaFill
                        canvas.drawRect(minX, minY, maxX, maxY, p)
                    }
                    if (hasShapeBorder) {
                        p.style = Paint.Style.STROKE
                        p.color = baseColor
                        canvas.drawRect(minX, minY, maxX, maxY, p)
                    }
                } else if (shape.type == "circle") {
                    // Radius is the distance from the centre (x, y) to (x2, y2); (0, 0) to (3, 4)
                    // gives 5.
                    val radius = hypot(shape.x2 - shape.x, shape.y2 - shape.y)
                    if (shape.fill) {
                        p.style = Paint.Style.FILL
                        p.color = alphaFill
                        canvas.drawCircle(shape.x, shape.y, radius, p)
                    }
                    if (hasShapeBorder) {
                        p.style = Paint.Style.STROKE
                        p.color = baseColor
                        canvas.drawCircle(shape.x, shape.y, radius, p)
                    }
                } else if (shape.type == "triangle") {
                    // The triangle path also takes the canvas rotation, so its apex direction is
                    // chosen relative to the current view.
                    val path = buildTrianglePath(shape.x, shape.y, shape.x2, shape.y2, shape.orientation, canvasRotationAngle)
                    if (shape.fill) {
                        p.style = Paint.Style.FILL
                        p.color = alphaFill
                        canvas.drawPath(path, p)
                    }
                    if (hasShapeBorder) {
                        p.style = Paint.Style.STROKE
                        p.color = baseColor
                        canvas.drawPath(path, p)
                    }
                }
                canvas.restore()
            }
        }

        // 3. Render Text Annotations
        for ((tIdx, textObj) in annotations.texts.withIndex()) {
            // Each text gets its own saved canvas frame: translate to the anchor, undo the view
            // mirror and rotation, then apply the text's rotation, all about one pivot.
            val fontSize = textObj.fontSize.coerceAtLeast(6).toFloat()
            val isBold = textObj.fontWeight.equals("bold", ignoreCase = true) || textObj.fontWeight == "600" || !textObj.isPdfReplacement
            tp.typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tp.textSize = fontSize

            val lines = if (textObj.layout == "column" || textObj.layout == "column-stacked")
                getStackedLines(textObj.text)
            else
                textObj.text.split("\n")
            val lineHeightMult = 1.3f
            val lineHeight = fontSize * lineHeightMult

            // Measured with the drawing paint, which also refreshes the computed box fields on
            // textObj before they are used below.
            val bounds = computeTextLocalBounds(textObj, tp)
            
            // Local rotation pivot: origin for PDF replacements, box centre otherwise
            val pivotX = if (textObj.isPdfReplacement) 0f else bounds.centerX()
            val pivotY = if (textObj.isPdfReplacement) 0f else bounds.centerY()

            canvas.save()
            canvas.translate(textObj.x, textObj.y)
            // The view rotates, then mirrors: undoing it mirrors first, so labels stay upright with both on.
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f, pivotX, pivotY)
            }
            // Undoing the view rotation before applying textObj.rotation means a text with
            // rotation 0 reads horizontally in the output however the page is turned.
            canvas.rotate(-canvasRotationAngle.toFloat(), pivotX, pivotY)
            if (textObj.rotation != 0) {
                canvas.rotate(textObj.rotation.toFloat(), pivotX, pivotY)
            }

            if (textObj.isPdfReplacement) {
                // PDF replacement text: cell background, border and text
                if (!textObj.bgColor.isNullOrBlank() && textObj.bgColor != "transparent") {
                    p.style = Paint.Style.FILL
                    p.color = parseHexColor(textObj.bgColor, Color.WHITE)
                    // Replacement backgrounds are plain rectangles extended 2 past the box on
                    // every side so they cover the printed cell underneath.
                    canvas.drawRect(bounds.left - 2f, bounds.top - 2f, bounds.right + 2f, bounds.bottom + 2f, p)
                }
                if (textObj.hasBorder) {
                    p.style = Paint.Style.STROKE
                    // Replacement borders can be as thin as 1, while standard notes use at least
                    // 2.
                    p.strokeWidth = textObj.borderWidth.coerceAtLeast(1f)
                    // A null borderColor falls back to the text colour.
                    p.color = parseHexColor(textObj.borderColor ?: textObj.color, Color.RED)
                    canvas.drawRoundRect(bounds, 4f, 4f, p)
                }
                if (textObj.text.isNotEmpty()) {
                    // Fallbacks differ: replacement text turns blue and standard notes black when
                    // the colour string fails to parse; a blank colour gives transparent text.
                    tp.color = parseHexColor(textObj.color, Color.BLUE)
                    if (textObj.layout == "column" || textObj.layout == "column-stacked") {
                        // Centered multi-line column drawing
                        tp.textAlign = Paint.Align.CENTER
                        // Column lines are centred on the box and spaced one line height apart
                        // from the first baseline at 0, matching the measured box.
                        val stackX = bounds.centerX()
                        lines.forEachIndexed { lidx, l ->
                            val ly = lidx * lineHeight
                            canvas.drawText(l, stackX, ly, tp)
                        }
                    } else {
                        // Left-aligned lines from the local origin
                        tp.textAlign = Paint.Align.LEFT
                        lines.forEachIndexed { lidx, l ->
                            val ly = lidx * lineHeight
                            canvas.drawText(l, 0f, ly, tp)
                        }
                    }
                }
            } else {
                // Standard text note with optional background and border
                if (!textObj.bgColor.isNullOrBlank() && textObj.bgColor != "transparent") {
                    p.style = Paint.Style.FILL
                    p.color = parseHexColor(textObj.bgColor, Color.WHITE)
                    canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 4f, 4f, p)
                }
                if (textObj.hasBorder) {
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = textObj.borderWidth.coerceAtLeast(2f)
                    p.color = parseHexColor(textObj.borderColor ?: textObj.color, Color.RED)
                    canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, 4f, 4f, p)
                }
                if (textObj.text.isNotEmpty()) {
                    tp.color = parseHexColor(textObj.color, Color.BLACK)
                    if (textObj.layout == "column" || textObj.layout == "column-stacked") {
                        // Centered multi-line column drawing
                        tp.textAlign = Paint.Align.CENTER
                        val stackX = bounds.centerX()
                        lines.forEachIndexed { lidx, l ->
                            val ly = lidx * lineHeight
                            canvas.drawText(l, stackX, ly, tp)
                        }
                    } else {
                        // Left-aligned lines from the local origin
                        tp.textAlign = Paint.Align.LEFT
                        lines.forEachIndexed { lidx, l ->
                            val ly = lidx * lineHeight
                            canvas.drawText(l, 0f, ly, tp)
                        }
                    }
                }
            }
            canvas.restore()
        }

        // 4. Render Inspection Markers & Pins with their labels
        for (pin in annotations.pins) {
            // Pins undo the view mirror and rotation about their anchor, then apply their own
            // scale and rotation, so the marker stays upright in the output and grows with
            // pin.scale.
            canvas.save()
            canvas.translate(pin.x, pin.y)
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f)
            }
            canvas.rotate(-canvasRotationAngle.toFloat())
            // Scale at or below 0.1 counts as 1, the same rule computePinWorldBounds uses.
            val pinScale = if (pin.scale > 0.1f) pin.scale else 1f
            if (pinScale != 1f) {
                canvas.scale(pinScale, pinScale)
            }
            if (pin.rotation != 0f) {
                canvas.rotate(pin.rotation)
            }

            // Emoji resolution using the global catalog
            val emoji = PinCatalog.resolveEmoji(pin.baseType.ifBlank { pin.type })

            // Draw Emoji at the pin position
            tp.style = Paint.Style.FILL
            tp.textSize = 22f
            tp.textAlign = Paint.Align.CENTER
            // The emoji is centred horizontally on the anchor with its baseline 8 below it; it
            // prefers baseType and uses the label text only when baseType is blank.
            canvas.drawText(emoji, 0f, 8f, tp)

            // Label pill above the pin
            if (pin.type.isNotBlank()) {
                tp.typeface = Typeface.DEFAULT_BOLD
                tp.textSize = 10f
                tp.textAlign = Paint.Align.CENTER
                // The pill's half width is half the label width plus 5; it spans y -30 to -14 with
                // the text baseline at -18.5, inside the box from computePinWorldBounds.
                val tw = tp.measureText(pin.type) / 2f + 5f
                
                p.style = Paint.Style.FILL
                p.color = Color.argb(235, 255, 255, 255)
                canvas.drawRoundRect(-tw, -30f, tw, -14f, 3f, 3f, p)
                
                tp.color = Color.parseColor("#0F172A")
                canvas.drawText(pin.type, 0f, -18.5f, tp)
            }
            canvas.restore()
        }

        // 5. Render Ruler, Lines, Arrows
        for (shape in allShapes) {
            // Second pass over the same shapes draws only line, arrow, ruler and pen, so these
            // strokes appear above texts and pins.
            if (listOf("line", "arrow", "ruler", "pen").contains(shape.type)) {
                // Lines with three or more points were already drawn as polygons in the area pass.
                if (shape.type == "line" && shape.points?.size ?: 0 >= 3) continue

                val sc = parseHexColor(shape.color, Color.RED)
                p.color = sc
                p.strokeWidth = shape.lineWidth.coerceAtLeast(2f)
                p.strokeCap = Paint.Cap.ROUND
                p.strokeJoin = Paint.Join.ROUND
                // Style is set back to STROKE for every shape because the arrow branch switches
                // the shared paint to FILL for its head.
                p.style = Paint.Style.STROKE

                val dx = shape.x2 - shape.x
                val dy = shape.y2 - shape.y

                when (shape.type) {
                    "pen" -> {
                        val pts = shape.points
                        if (!pts.isNullOrEmpty()) {
                            val pathFree = Path()
                            pathFree.moveTo(pts[0].x, pts[0].y)
                            // Smooths freehand strokes with quadratic curves whose control points
                            // are the recorded points and whose ends are midpoints between
                            // neighbours. With points A, B, C: move to A, curve with control B to
                            // the midpoint of B and C, then a straight line to C. Two points give
                            // one straight segment; one point gives only a move.
                            for (fi in 1 until pts.size - 1) {
                                val smoothX = (pts[fi].x + pts[fi + 1].x) / 2f
                                val smoothY = (pts[fi].y + pts[fi + 1].y) / 2f
                                pathFree.quadTo(pts[fi].x, pts[fi].y, smoothX, smoothY)
                            }
                            if (pts.size > 1) {
                                pathFree.lineTo(pts.last().x, pts.last().y)
                            }
                            canvas.drawPath(pathFree, p)
                        }
                    }
                    "line" -> {
                        canvas.drawLine(shape.x, shape.y, shape.x2, shape.y2, p)
                    }
                    "arrow" -> {
                        canvas.drawLine(shape.x, shape.y, shape.x2, shape.y2, p)
                        val angle = atan2(dy.toDouble(), dx.toDouble())
                        // Head length is 18 or five times the line width, whichever is larger
                        // (width 4 gives 20); the two base corners lie 30 degrees either side of
                        // the shaft, measured back from the tip.
                        val headLen = max(18f, shape.lineWidth * 5f)
                        val arrowPath = Path()
                        arrowPath.moveTo(shape.x2, shape.y2)
                        arrowPath.lineTo(
                            (shape.x2 - headLen * cos(angle - Math.PI / 6)).toFloat(),
                            (shape.y2 - headLen * sin(angle - Math.PI / 6)).toFloat()
                        )
                        arrowPath.lineTo(
                            (shape.x2 - headLen * cos(angle + Math.PI / 6)).toFloat(),
                            (shape.y2 - headLen * sin(angle + Math.PI / 6)).toFloat()
                        )
                        arrowPath.close()
                        p.style = Paint.Style.FILL
                        canvas.drawPath(arrowPath, p)
                    }
                    "ruler" -> {
                        // Spine Line
                        canvas.drawLine(shape.x, shape.y, shape.x2, shape.y2, p)
                        
                        // Draw Bracket Ends
                        val angle = atan2(dy.toDouble(), dx.toDouble())
                        // Bracket ends are 16 long, 8 each side of the endpoint, perpendicular to
                        // the spine.
                        val perpLen = 8.0
                        val perpX = (perpLen * cos(angle + Math.PI / 2)).toFloat()
                        val perpY = (perpLen * sin(angle + Math.PI / 2)).toFloat()
                        
                        canvas.drawLine(shape.x - perpX, shape.y - perpY, shape.x + perpX, shape.y + perpY, p)
                        canvas.drawLine(shape.x2 - perpX, shape.y2 - perpY, shape.x2 + perpX, shape.y2 + perpY, p)
                        
                        // The label appears only with a positive ratio; the length in canvas units
                        // is divided by it, so scaleRatio counts units per metre. Example: dx 300
                        // and dy 400 give 500 units, and ratio 100 gives "5.00 m". String.format
                        // uses the default locale, so the decimal mark follows it.
                        if (scaleRatio != null && scaleRatio > 0) {
                            val physDist = sqrt((dx * dx + dy * dy).toDouble()) / scaleRatio
                            val distLabel = String.format("%.2f m", physDist)
                            val midX = shape.x + dx / 2f
                            val midY = shape.y + dy / 2f
                            
                            canvas.save()
                            canvas.translate(midX, midY)
                            var rotDeg = Math.toDegrees(angle).toFloat()
                            // Angles beyond ±90 degrees are turned by 180 so the label never reads
                            // upside down; 135 becomes 315, the same as -45.
                            if (rotDeg > 90f || rotDeg < -90f) rotDeg += 180f
                            canvas.rotate(rotDeg)
                            
                            tp.typeface = Typeface.DEFAULT_BOLD
                            tp.textSize = 13f
                            tp.textAlign = Paint.Align.CENTER
                            // The label is drawn twice, a 4-wide white stroke as a halo and then
                            // the fill in the shape colour, so it stays legible over the drawing.
                            tp.style = Paint.Style.STROKE
                            tp.strokeWidth = 4f
                            tp.color = Color.WHITE
                            canvas.drawText(distLabel, 0f, -5f, tp)
                            
                            tp.style = Paint.Style.FILL
                            tp.color = sc
                            canvas.drawText(distLabel, 0f, -5f, tp)
                            canvas.restore()
                        }
                    }
                }
            }
        }

        // 6. Render Photos
        for (phObj in annotations.photos) {
            // Photo markers follow the pin order of transforms: undo the view mirror and rotation,
            // then apply scale and rotation.
            canvas.save()
            canvas.translate(phObj.x, phObj.y)
            if (canvasMirrorHorizontal) {
                canvas.scale(-1f, 1f)
            }
            canvas.rotate(-canvasRotationAngle.toFloat())
            val phScale = if (phObj.scale > 0.1f) phObj.scale else 1f
            if (phScale != 1f) {
                canvas.scale(phScale, phScale)
            }
            if (phObj.rotation != 0f) {
                canvas.rotate(phObj.rotation)
            }

            // The marker circle has radius 16, filled white and then outlined, inside the minimum
            // half width of 22 used by computePhotoWorldBounds.
            p.style = Paint.Style.FILL
            p.color = Color.WHITE
            canvas.drawCircle(0f, 0f, 16f, p)
            
            p.style = Paint.Style.STROKE
            p.strokeWidth = 3f
            p.color = Color.parseColor("#2563EB")
            canvas.drawCircle(0f, 0f, 16f, p)

            // Draw Photo core symbol
            tp.style = Paint.Style.FILL
            tp.textSize = 18f
            tp.textAlign = Paint.Align.CENTER
            canvas.drawText("📷", 0f, 6f, tp)

            // Draw caption tag
            if (phObj.caption.isNotBlank()) {
                tp.typeface = Typeface.DEFAULT_BOLD
                tp.textSize = 10f
                val tw = tp.measureText(phObj.caption)
                
                p.style = Paint.Style.FILL
                p.color = Color.argb(235, 255, 255, 255)
                // The caption pill spans y -34 to -19 with the text baseline at -23.5, within the
                // 38-unit top margin of computePhotoWorldBounds.
                canvas.drawRoundRect(-tw / 2f - 5f, -34f, tw / 2f + 5f, -19f, 3f, 3f, p)
                
                tp.color = Color.parseColor("#0F172A")
                canvas.drawText(phObj.caption, 0f, -23.5f, tp)
            }
            canvas.restore()
        }

        // 7. Eraser hover highlights
        if (isEraserActive) {
            // Eraser mode tints the area around every stored annotation; margins are 4 for pins
            // and photos, 8 for texts and 24 for shapes, and none of these boxes follow rotation.
            p.style = Paint.Style.FILL
            p.color = Color.argb(50, 239, 68, 68) // Eraser Hover Area Highlight (Red 20%)
            
            // Render hover rects for removable items
            for (pin in annotations.pins) {
                val bounds = computePinWorldBounds(pin, tp)
                canvas.drawRect(bounds.left - 4f, bounds.top - 4f, bounds.right + 4f, bounds.bottom + 4f, p)
            }
            for (photo in annotations.photos) {
                val bounds = computePhotoWorldBounds(photo, tp)
                canvas.drawRect(bounds.left - 4f, bounds.top - 4f, bounds.right + 4f, bounds.bottom + 4f, p)
            }
            for (textObj in annotations.texts) {
                val bounds = computeTextWorldBounds(textObj, tp)
                canvas.drawRect(bounds.left - 8f, bounds.top - 8f, bounds.right + 8f, bounds.bottom + 8f, p)
            }
            for (sh in annotations.shapes) {
                // Pen, polygon and multi-point line shapes use the extent of their points, falling
                // back to x and y when the list is null or empty; other shapes use the box spanned
                // by their two corner points.
                val isPoly = sh.type in listOf("pen", "polygon") || (sh.type == "line" && !sh.points.isNullOrEmpty())
                val minX = if (isPoly) sh.points?.minOfOrNull { it.x } ?: sh.x else min(sh.x, sh.x2)
                val maxX = if (isPoly) sh.points?.maxOfOrNull { it.x } ?: sh.x else max(sh.x, sh.x2)
                val minY = if (isPoly) sh.points?.minOfOrNull { it.y } ?: sh.y else min(sh.y, sh.y2)
                val maxY = if (isPoly) sh.points?.maxOfOrNull { it.y } ?: sh.y else max(sh.y, sh.y2)
                canvas.drawRect(minX - 24f, minY - 24f, maxX + 24f, maxY + 24f, p)
            }
        }

        // Draw the selection frame and handles around the selected annotation
        if (selectedType != null && selectedIndex != null) {
            // Nothing is drawn unless both type and index are set and the index exists in the
            // matching list; an unknown type string also leaves bounds null.
            var bounds: RectF? = null
            var elemRotation = 0f

            when (selectedType) {
                "pin" -> {
                    val pin = annotations.pins.getOrNull(selectedIndex)
                    if (pin != null) {
                        bounds = computePinWorldBounds(pin, tp)
                        elemRotation = pin.rotation - canvasRotationAngle
                    }
                }
                "text" -> {
                    val t = annotations.texts.getOrNull(selectedIndex)
                    if (t != null) {
                        bounds = computeTextWorldBounds(t, tp)
                        // Keep drawing rotation indicators in world canvas orientation (rotation - canvasRotationAngle)
                        elemRotation = (t.rotation - canvasRotationAngle).toFloat()
                    }
                }
                "photo" -> {
                    val ph = annotations.photos.getOrNull(selectedIndex)
                    if (ph != null) {
                        bounds = computePhotoWorldBounds(ph, tp)
                        // Keep drawing rotation indicators in world canvas orientation (rotation - canvasRotationAngle)
                        elemRotation = ph.rotation - canvasRotationAngle
                    }
                }
                "shape" -> {
                    val sh = annotations.shapes.getOrNull(selectedIndex)
                    if (sh != null) {
                        if (sh.type == "circle") {
                            // Circle frames use the radius floored at 12 plus an 8 margin, so even
                            // a tiny circle gets a frame at least 40 across.
                            val radius = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(12f)
                            bounds = RectF(sh.x - radius - 8f, sh.y - radius - 8f, sh.x + radius + 8f, sh.y + radius + 8f)
                        } else {
                            val isPoly = sh.type in listOf("pen", "polygon") || (sh.type == "line" && !sh.points.isNullOrEmpty())
                            val minX = if (isPoly) sh.points?.minOfOrNull { it.x } ?: sh.x else min(sh.x, sh.x2)
                            val maxX = if (isPoly) sh.points?.maxOfOrNull { it.x } ?: sh.x else max(sh.x, sh.x2)
                            val minY = if (isPoly) sh.points?.minOfOrNull { it.y } ?: sh.y else min(sh.y, sh.y2)
                            val maxY = if (isPoly) sh.points?.maxOfOrNull { it.y } ?: sh.y else max(sh.y, sh.y2)
                            // Other shapes get a 10 margin around their extent.
                            bounds = RectF(minX - 10f, minY - 10f, maxX + 10f, maxY + 10f)
                        }
                        // Unlike pins, texts and photos, shapes keep their own rotation without
                        // subtracting the canvas angle.
                        elemRotation = sh.rotation
                    }
                }
            }

            if (bounds != null) {
                val b = bounds
                // The frame colour marks the manipulation mode; this when is an expression, so it
                // must keep a branch for every SelectionManipMode value.
                val selectionColor = when (selectionManipMode) {
                    SelectionManipMode.MOVE -> Color.parseColor("#3B82F6")
                    SelectionManipMode.RESIZE -> Color.parseColor("#F59E0B")
                    SelectionManipMode.ROTATE -> Color.parseColor("#10B981")
                }
                val cxL = b.centerX()
                val cyL = b.centerY()
                
                // Rotation pivot: element origin for PDF texts, pins and photos, otherwise the box centre
                var rotPivotX = cxL
                var rotPivotY = cyL
                // Only PDF replacement texts pivot on their anchor, matching the text drawing,
                // which turns them about the local origin; other texts pivot on the frame centre.
                if (selectedType == "text" && annotations.texts.getOrNull(selectedIndex)?.isPdfReplacement == true) {
                    val origin = annotations.texts.getOrNull(selectedIndex)
                    if (origin != null) {
                        rotPivotX = origin.x
                        rotPivotY = origin.y
                    }
                } else if (selectedType == "pin") {
                    val origin = annotations.pins.getOrNull(selectedIndex)
                    if (origin != null) {
                        rotPivotX = origin.x
                        rotPivotY = origin.y
                    }
                } else if (selectedType == "photo") {
                    val origin = annotations.photos.getOrNull(selectedIndex)
                    if (origin != null) {
                        rotPivotX = origin.x
                        rotPivotY = origin.y
                    }
                }

                // Check if it is a two-point line/arrow/ruler (no point list)
                val selShape = if (selectedType == "shape") annotations.shapes.getOrNull(selectedIndex) else null
                // Two-point lines, arrows and rulers get a dashed copy of their segment with
                // endpoint handles instead of a box, and this frame is never rotated because the
                // endpoints already carry the geometry.
                val isTwoPtLine = selShape != null &&
                        listOf("line", "arrow", "ruler").contains(selShape.type) &&
                        selShape.points.isNullOrEmpty()

                canvas.save()
                if (elemRotation != 0f && !isTwoPtLine) {
                    canvas.rotate(elemRotation, rotPivotX, rotPivotY)
                }
                if (isTwoPtLine && selShape != null) {
                    // Dashed line with handles at both endpoints
                    p.style = Paint.Style.STROKE
                    p.color = selectionColor
                    p.strokeWidth = 2.5f
                    p.pathEffect = DashPathEffect(floatArrayOf(10f, 6f), 0f)
                    canvas.drawLine(selShape.x, selShape.y, selShape.x2, selShape.y2, p)
                    // The dash effect is cleared right away because the same paint draws the
                    // handles and every later stroke in this call.
                    p.pathEffect = null

                    val points = listOf(
                        Pair(selShape.x, selShape.y),
                        Pair(selShape.x2, selShape.y2)
                    )

                    // Handles have radius 5.5 in move mode and 8 in the other modes, filled white
                    // with a 3-wide outline in the mode colour.
                    points.forEach { pt ->
                        val hSize = if (selectionManipMode == SelectionManipMode.MOVE) 5.5f else 8f
                        // Draw handle with white fill and highlight outline
                        p.style = Paint.Style.FILL
                        p.color = Color.WHITE
                        canvas.drawCircle(pt.first, pt.second, hSize, p)
                        p.style = Paint.Style.STROKE
                        p.color = selectionColor
                        p.strokeWidth = 3f
                        canvas.drawCircle(pt.first, pt.second, hSize, p)
                    }
                } else {
                    p.style = Paint.Style.STROKE
                    p.color = selectionColor
                    p.strokeWidth = 2.5f

                    if (selectedType == "text") {
                        val selText = annotations.texts.getOrNull(selectedIndex)
                        // Dashed outline for texts without a border
                        p.pathEffect = if (selText?.hasBorder == false) DashPathEffect(floatArrayOf(10f, 6f), 0f) else null
                        canvas.drawRoundRect(b, 4f, 4f, p)
                        p.pathEffect = null
                    } else {
                        p.pathEffect = null
                        canvas.drawRect(b, p)
                    }

                    // Corner handles depend on the current manipulation mode
                    val handles = listOf(
                        Pair(b.left, b.top),
                        Pair(b.right, b.top),
                        Pair(b.left, b.bottom),
                        Pair(b.right, b.bottom)
                    )

                    // Move mode shows small solid dots, resize mode white squares 16 across, and
                    // rotate mode white circles plus a stem and handle above the frame.
                    when (selectionManipMode) {
                        SelectionManipMode.MOVE -> {
                            handles.forEach { pt ->
                                p.style = Paint.Style.FILL
                                p.color = selectionColor
                                canvas.drawCircle(pt.first, pt.second, 4.5f, p)
                            }
                        }
                        SelectionManipMode.RESIZE -> {
                            val hs = 8.0f
                            handles.forEach { pt ->
                                val rct = RectF(pt.first - hs, pt.second - hs, pt.first + hs, pt.second + hs)
                                p.style = Paint.Style.FILL
                                p.color = Color.WHITE
                                canvas.drawRect(rct, p)
                                p.style = Paint.Style.STROKE
                                p.color = selectionColor
                                p.strokeWidth = 3f
                                canvas.drawRect(rct, p)
                            }
                        }
                        SelectionManipMode.ROTATE -> {
                            val topArmLen = 24f
                            // The rotate handle sits 24 above the top edge at the horizontal
                            // centre, with a badge above it showing elemRotation rounded to whole
                            // degrees, so 37.6 shows as 38.
                            val rotTopY = b.top - topArmLen
                            
                            // Connecting vertical stem
                            p.style = Paint.Style.STROKE
                            p.color = selectionColor
                            p.strokeWidth = 2.5f
                            canvas.drawLine(cxL, b.top, cxL, rotTopY, p)
                            
                            // Rotation handle circle
                            val circR = 8.5f
                            p.style = Paint.Style.FILL
                            p.color = Color.WHITE
                            canvas.drawCircle(cxL, rotTopY, circR, p)
                            p.style = Paint.Style.STROKE
                            p.color = selectionColor
                            p.strokeWidth = 3f
                            canvas.drawCircle(cxL, rotTopY, circR, p)

                            // Draw rotational floating angle badge text
                            val degText = elemRotation.roundToInt().toString()
                            tp.typeface = Typeface.DEFAULT_BOLD
                            tp.textSize = 11f
                            tp.textAlign = Paint.Align.CENTER
                            val tw = tp.measureText(degText)
                            
                            p.style = Paint.Style.FILL
                            p.color = Color.argb(230, 17, 24, 39)
                            // The badge spans from 26 to 11 above the handle centre and extends 6
                            // past the text on each side; the text baseline sits 14.5 above the
                            // handle.
                            canvas.drawRoundRect(cxL - tw/2f - 6f, rotTopY - 14f - 12f, cxL + tw/2f + 6f, rotTopY - 11f, 5f, 5f, p)
                            
                            tp.style = Paint.Style.FILL
                            tp.color = Color.WHITE
                            canvas.drawText(degText, cxL, rotTopY - 14.5f, tp)

                            // Draw 4 standard node corners
                            handles.forEach { pt ->
                                p.style = Paint.Style.FILL
                                p.color = Color.WHITE
                                canvas.drawCircle(pt.first, pt.second, 7.5f, p)
                                p.style = Paint.Style.STROKE
                                p.color = selectionColor
                                p.strokeWidth = 3f
                                canvas.drawCircle(pt.first, pt.second, 7.5f, p)
                            }
                        }
                    }
                }
                canvas.restore()
            }
        }
    }

    /**
     * Builds an isosceles triangle inside the box spanned by the two points, with its apex in one
     * of four directions; the direction is the item's orientation minus the canvas rotation, so it
     * is chosen relative to the current view.
     */
    private fun buildTrianglePath(
        x1: Float, y1: Float, x2: Float, y2: Float,
        orientation: String?,
        canvasRotationAngle: Int
    ): Path {
        var minX = min(x1, x2)
        var maxX = max(x1, x2)
        var minY = min(y1, y2)
        var maxY = max(y1, y2)
        var finalW = maxX - minX
        var finalH = maxY - minY
        // A nearly flat box, under 5 tall but at least 5 wide, gets the height of an equilateral
        // triangle, 0.866 × width, centred on the lower y. Example: (0, 100) to (60, 102) becomes
        // 60 wide and about 52 tall, spanning y 74 to 126.
        if (finalH < 5f && finalW >= 5f) {
            finalH = finalW * 0.866f
            minY = min(y1, y2) - finalH / 2f
            maxY = minY + finalH
        }
        // The narrow case mirrors this: width becomes 1.155 × height, centred on the lower x.
        // Boxes under 5 in both directions stay as they are.
        if (finalW < 5f && finalH >= 5f) {
            finalW = finalH * 1.155f
            minX = min(x1, x2) - finalW / 2f
            maxX = minX + finalW
        }

        val cxL = minX + finalW / 2f
        val cyL = minY + finalH / 2f
        val itemOrientAng = orientation?.toIntOrNull() ?: 0
        // Adding 360 keeps the difference non-negative for angles within one turn; orientation 0
        // with canvas 270 gives 90. Orientation text that is not an integer counts as 0.
        val relAng = (itemOrientAng - canvasRotationAngle + 360) % 360

        val path = Path()
        // 0, and any value other than exactly 90, 180 or 270, puts the apex up at the top centre;
        // 90 points right, 180 down and 270 left, each with the base on the opposite edge.
        when (relAng) {
            90 -> {
                path.moveTo(maxX, cyL)
                path.lineTo(minX, maxY)
                path.lineTo(minX, minY)
            }
            180 -> {
                path.moveTo(cxL, maxY)
                path.lineTo(minX, minY)
                path.lineTo(maxX, minY)
            }
            270 -> {
                path.moveTo(minX, cyL)
                path.lineTo(maxX, minY)
                path.lineTo(maxX, maxY)
            }
            else -> {
                path.moveTo(cxL, minY)
                path.lineTo(maxX, maxY)
                path.lineTo(minX, maxY)
            }
        }
        path.close()
        return path
    }

    /**
     * Draws a placeholder architectural floor plan bitmap.
     */
    fun createArchitecturalBlueprintFallback(width: Int, height: Int): Bitmap {
        // Draws a placeholder sheet: a grid every 24 pixels, an outer wall inset 50 sideways and
        // 40 vertically, two partitions and three room labels. The frame and the horizontal
        // partition scale with the size, while the vertical partition and the labels sit at fixed
        // pixel offsets.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val gridPaint = Paint().apply {
            color = Color.parseColor("#E2E8F0")
            strokeWidth = 2f
        }

        // Draw architectural backdrop grid
        var gx = 0f
        while (gx < width) {
            canvas.drawLine(gx, 0f, gx, height.toFloat(), gridPaint)
            gx += 24f
        }
        var gy = 0f
        while (gy < height) {
            canvas.drawLine(0f, gy, width.toFloat(), gy, gridPaint)
            gy += 24f
        }

        // Draw structural walls
        val wallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }

        // Main framing boundaries
        canvas.drawRect(50f, 40f, width - 50f, height - 40f, wallPaint)
        // Inner layout partitions
        canvas.drawLine(300f, 40f, 300f, height * 0.55f, wallPaint)
        canvas.drawLine(50f, height * 0.55f, width * 0.65f, height * 0.55f, wallPaint)

        // Room Labels
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            typeface = Typeface.DEFAULT_BOLD
            textSize = 16f
        }

        canvas.drawText("MAIN SERVER ROOM", 80f, 90f, paint)
        canvas.drawText("ENGINEERING FLOOR", 340f, 140f, paint)
        canvas.drawText("CONFERENCE SUITE", 340f, height - 90f, paint)

        return bmp
    }

    /**
     * Combines a list of picked Uris (PDFs and Images) into a single output PDF on-device.
     */
    suspend fun mergeUrisToSinglePdf(uris: List<Uri>, outputPdfFile: File): Result<Int> = withContext(Dispatchers.IO) {
        // Builds one PdfDocument on the IO dispatcher; every output page is a raster image rather
        // than copied PDF content. Returns the number of pages written, or the exception wrapped
        // as a failure.
        val doc = PdfDocument()
        var totalPgsBuilt = 0

        try {
            for (uri in uris) {
                val mime = context.contentResolver.getType(uri) ?: ""
                // A URI counts as PDF when its MIME type contains pdf or its path or last segment
                // ends in .pdf; the raw path check is case-sensitive, the last-segment check is
                // not.
                val isPdf = mime.contains("pdf") || uri.path?.endsWith(".pdf") == true ||
                            (uri.lastPathSegment?.lowercase(Locale.getDefault())?.endsWith(".pdf") ?: false)

                if (isPdf) {
                    // Render each PDF page into the output document using PdfRenderer
                    val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: continue
                    val renderer = PdfRenderer(pfd)
                    for (i in 0 until renderer.pageCount) {
                        val page = renderer.openPage(i)
                        val pgWidth = page.width
                        val pgHeight = page.height
                        // Page numbers run across all inputs starting at 1, and each is assigned
                        // before its page is started.
                        totalPgsBuilt += 1

                        val docPageInfo = PdfDocument.PageInfo.Builder(pgWidth, pgHeight, totalPgsBuilt).create()
                        val docPage = doc.startPage(docPageInfo)

                        // The bitmap matches the page size in points one to one, so each PDF page
                        // is rasterised at one pixel per point.
                        val bmp = Bitmap.createBitmap(pgWidth, pgHeight, Bitmap.Config.ARGB_8888).apply {
                            eraseColor(Color.WHITE)
                        }
                        // Print mode is used here, unlike the display mode in loadBlueprintPage;
                        // the bitmap is recycled once its page is finished.
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        
                        docPage.canvas.drawBitmap(bmp, 0f, 0f, null)
                        doc.finishPage(docPage)
                        
                        bmp.recycle()
                        page.close()
                    }
                    renderer.close()
                    pfd.close()
                } else if (mime.startsWith("image/") || listOf("jpg", "jpeg", "png")
                        .any { uri.lastPathSegment?.lowercase(Locale.getDefault())?.endsWith(it) == true }) {
                    // Reached for image MIME types or names ending in jpg, jpeg or png; URIs
                    // matching neither branch add no page.
                    val stream = context.contentResolver.openInputStream(uri)
                    val originalBmp = BitmapFactory.decodeStream(stream)
                    stream?.close()

                    if (originalBmp != null) {
                        // Counted once decoded, so an unreadable image leaves no gap in the page numbers
                        totalPgsBuilt += 1
                        // Format as Landscape ISO 216 A4 page (w: 842, h: 595 in PDF Points)
                        val target = PdfDocument.PageInfo.Builder(842, 595, totalPgsBuilt).create()
                        val page = doc.startPage(target)
                        
                        // Fit the image inside uniform padding, keeping its aspect ratio
                        val padding = 24f
                        // Fits the image into the 842 × 595 page less 24 on each side, a 794 × 547
                        // box. Example: a 4000 × 3000 photo (aspect 1.33) is narrower than the box
                        // (1.45), so it becomes 547 tall, about 729 wide, and is centred
                        // horizontally at x ≈ 56.
                        val canvasW = 842f - padding * 2f
                        val canvasH = 595f - padding * 2f

                        val rawAspect = originalBmp.width.toFloat() / originalBmp.height.toFloat()
                        val boxAspect = canvasW / canvasH

                        val targetW: Float
                        val targetH: Float
                        val targetX: Float
                        val targetY: Float

                        if (rawAspect > boxAspect) {
                            targetW = canvasW
                            targetH = targetW / rawAspect
                            targetX = padding
                            targetY = padding + (canvasH - targetH) / 2f
                        } else {
                            targetH = canvasH
                            targetW = targetH * rawAspect
                            targetX = padding + (canvasW - targetW) / 2f
                            targetY = padding
                        }

                        val destRect = RectF(targetX, targetY, targetX + targetW, targetY + targetH)
                        page.canvas.drawColor(Color.WHITE) // Clean background
                        page.canvas.drawBitmap(originalBmp, null, destRect, null)
                        doc.finishPage(page)
                        originalBmp.recycle()
                    }
                }
            }

            // The output file is written only after every input is processed; an exception before
            // this point returns a failure without writing.
            outputPdfFile.outputStream().use { fos ->
                doc.writeTo(fos)
            }
            doc.close()
            Result.success(totalPgsBuilt)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Exports PNG, single-page PDF or all-pages PDF and then shares the file.
     */
    suspend fun exportAndShareBlueprint(
        drawingName: String,
        localFile: File,
        currentBgBitmap: Bitmap,
        currentPage: Int,
        totalPages: Int,
        allPageAnnotations: Map<Int, PageAnnotations>,
        scaleRatio: Double?,
        rotationAngle: Int,
        mirrorHorizontal: Boolean,
        format: String // "png", "pdf", "pdf-all"
    ): Result<File> = withContext(Dispatchers.IO) {
        // Writes into the cache exports folder, replacing any file of the same name, then shares
        // it on the main thread. Any format other than png and pdf-all produces a single-page PDF.
        try {
            val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
            // Runs of characters other than letters, digits, underscore and hyphen become one
            // underscore, then the name is lowercased; "Level 2 / East" becomes level_2_east.
            val cleanNameBase = drawingName.replace(Regex("[^A-Za-z0-9_-]+"), "_").lowercase(Locale.ROOT)
            
            val exportFile: File
            val mimeType: String

            if (format == "png") {
                val name = "$cleanNameBase.png"
                exportFile = File(exportDir, name)
                mimeType = "image/png"
                
                // PNG export renders only the current page, using an empty PageAnnotations when
                // that page has none.
                val annotated = renderAnnotatedBitmap(
                    currentBgBitmap,
                    allPageAnnotations[currentPage] ?: PageAnnotations(),
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal
                )
                exportFile.outputStream().use { fos ->
                    annotated.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
            } else if (format == "pdf-all") {
                val name = "${cleanNameBase}_full_set.pdf"
                exportFile = File(exportDir, name)
                mimeType = "application/pdf"

                val aggregateDoc = PdfDocument()
                // At least one page is exported even when totalPages is 0 or negative; page
                // numbers are 1-based keys into allPageAnnotations.
                val totalP = totalPages.coerceAtLeast(1)

                for (p in 1..totalP) {
                    // Each page is re-rendered from the source file rather than from
                    // currentBgBitmap, so all pages get the same resolution cap; for an image file
                    // every iteration loads the same image.
                    val pageData = loadBlueprintPage(localFile, p)
                    val annotated = renderAnnotatedBitmap(
                        pageData.bitmap,
                        allPageAnnotations[p] ?: PageAnnotations(),
                        scaleRatio,
                        rotationAngle,
                        mirrorHorizontal
                    )

                    // One PDF page per rendered bitmap, sized to the bitmap
                    val target = PdfDocument.PageInfo.Builder(annotated.width, annotated.height, p).create()
                    val docPage = aggregateDoc.startPage(target)
                    docPage.canvas.drawBitmap(annotated, 0f, 0f, null)
                    aggregateDoc.finishPage(docPage)
                }

                exportFile.outputStream().use { fos ->
                    aggregateDoc.writeTo(fos)
                }
                aggregateDoc.close()
            } else {
                // Standard single-page PDF export
                val name = "$cleanNameBase.pdf"
                exportFile = File(exportDir, name)
                mimeType = "application/pdf"

                val annotated = renderAnnotatedBitmap(
                    currentBgBitmap,
                    allPageAnnotations[currentPage] ?: PageAnnotations(),
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal
                )

                val singlePageDoc = PdfDocument()
                // The page is sized to the annotated bitmap in pixels, so one pixel maps to one
                // PDF point and a rotated export yields a page with swapped sides.
                val target = PdfDocument.PageInfo.Builder(annotated.width, annotated.height, 1).create()
                val docPage = singlePageDoc.startPage(target)
                docPage.canvas.drawBitmap(annotated, 0f, 0f, null)
                singlePageDoc.finishPage(docPage)
                
                exportFile.outputStream().use { fos ->
                    singlePageDoc.writeTo(fos)
                }
                singlePageDoc.close()
            }

            // Share the exported file on the main thread
            withContext(Dispatchers.Main) {
                shareExportedFile(context, exportFile, mimeType, drawingName)
            }

            Result.success(exportFile)
        } catch (e: Exception) {
            // Failures, including any thrown while sharing, are returned rather than thrown;
            // unlike the other methods this catch does not log.
            Result.failure(e)
        }
    }
}
