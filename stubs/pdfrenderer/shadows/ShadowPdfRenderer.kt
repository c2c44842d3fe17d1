// Stand-in for Android's PdfRenderer, which Robolectric can't construct (and whose pdfium is native):
// Robolectric shadows, registered for every test in robolectric.properties. They read the PDF through
// the descriptor, count its page objects, open pages and close; they render nothing.
package shadows

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private var pageCount = 0
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: closing it would close the caller's descriptor.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF file")
        pageCount = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
    }

    @Implementation
    protected fun getPageCount(): Int {
        throwIfClosed(closed)
        return pageCount
    }

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        throwIfClosed(closed)
        if (index < 0 || index >= pageCount) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    protected fun close() {
        throwIfClosed(closed)
        closed = true
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var closed = false

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    }

    @Implementation
    protected fun close() {
        throwIfClosed(closed)
        closed = true
    }
}

private fun throwIfClosed(closed: Boolean) {
    if (closed) throw IllegalStateException("Already closed")
}
