// Stand-in for the device's PDF engine under Robolectric: android.graphics.pdf.PdfDocument as a plain
// Robolectric shadow, handing the work on to PDFBox-Android. Each page's canvas draws into a bitmap of the
// page's size; writeTo writes one PDF page per finished page with that bitmap as its image.
package uk.co.galravik.drawings.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null

    // No native document to open: the pages are kept here until writeTo.
    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        finished += page.info to current!!
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val bytes = ByteArrayOutputStream()
        PDDocument().use { pdf ->
            for ((info, bitmap) in finished) {
                val w = info.pageWidth.toFloat()
                val h = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(w, h))
                pdf.addPage(page)
                val image = LosslessFactory.createFromImage(pdf, bitmap)
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f, w, h) }
            }
            // PDFBox closes the stream it saves to; the caller's stays open, as with the device's writer.
            pdf.save(bytes)
        }
        out.write(bytes.toByteArray())
    }
}
