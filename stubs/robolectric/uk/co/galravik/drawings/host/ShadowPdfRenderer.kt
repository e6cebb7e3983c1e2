// Stand-in for the device's PDF engine under Robolectric: android.graphics.pdf.PdfRenderer and its Page as
// plain Robolectric shadows, handing the work on to PDFBox-Android. Only the members the app calls.
package uk.co.galravik.drawings.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @field:RealObject
    private lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // PDFBox needs its glyph lists and fonts to draw text.
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // The stream is left open: it would close the descriptor, which the renderer owns until close().
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
        this.input = input
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    // Like the device's renderer, closing it closes the descriptor it was given.
    @Implementation
    protected fun close() {
        document.close()
        input?.close()
        input = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    // Page size in points (its crop box), turned as the page's /Rotate shows it.
    private fun sizePt(): Pair<Float, Float> {
        val page = document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation
    protected fun getWidth(): Int = sizePt().first.toInt()

    @Implementation
    protected fun getHeight(): Int = sizePt().second.toInt()

    // Draws the page over the bitmap's pixels, scaled to fill it: what the device does with no clip and no
    // transform, the only form the app uses. ARGB keeps the page's background transparent, as on the device.
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val page = PDFRenderer(document).renderImage(index, destination.width / sizePt().first, ImageType.ARGB)
        Canvas(destination).drawBitmap(
            page, null, Rect(0, 0, destination.width, destination.height), Paint(Paint.FILTER_BITMAP_FLAG)
        )
        page.recycle()
    }

    // Nothing native to release for a page.
    @Implementation
    protected fun close() {
    }
}
