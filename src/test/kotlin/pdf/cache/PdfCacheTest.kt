/*
 * Checks that the document and page caches keep each opened object under a fresh id and return
 * that same instance by id. On release they must close it and then throw MissingEntryException for
 * that id. PdfRenderer here is the Robolectric shadow, so closing is seen through its closed flags
 * and the descriptor's validity.
 */
package pdf.cache

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfCacheTest {

    /**
     * Writes a one-page PDF: the shadow counts /Type/Page but not /Type/Pages, so pageCount is 1
     * and openPage(0) is valid.
     */
    private fun open(): Pair<ParcelFileDescriptor, PdfRenderer> {
        val file = File.createTempFile("doc", ".pdf").apply { deleteOnExit() }
        file.writeText(
            "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
                "3 0 obj<</Type/Page/Parent 2 0 R>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
        )
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return descriptor to PdfRenderer(descriptor)
    }

    @Test
    fun documentIsKeptUnderNewIdAndClosedOnRelease() {
        val cache = PdfDocumentCache()
        val data = open()
        val document = cache.openDocument(data)
        val other = cache.openDocument(open())
        assertNotEquals(document.id, other.id)
        assertSame(document, cache[document.id])

        cache.releaseEntry(document.id)
        // Release closed the descriptor and the renderer, whose pageCount now throws
        // IllegalStateException.
        assertFalse(data.first.fileDescriptor.valid())
        assertThrows(IllegalStateException::class.java) { data.second.pageCount }
        assertThrows(MissingEntryException::class.java) { cache[document.id] }
        // A second release of the same id throws, so release is not idempotent.
        assertThrows(MissingEntryException::class.java) { cache.releaseEntry(document.id) }

        assertSame(other, cache[other.id])
        cache.clear()
        assertThrows(MissingEntryException::class.java) { cache[other.id] }
    }

    @Test
    fun pageOfDocumentIsKeptUnderNewIdAndClosedOnRelease() {
        val document = PdfDocumentCache().openDocument(open())
        val cache = PdfPageCache()
        val renderer = document.renderer.openPage(0)
        val page = cache.openPage(document.id, renderer)
        assertNotEquals(document.id, page.id)
        assertEquals(document.id, cache[page.id].documentId)

        cache.releaseEntry(page.id)
        // A second close throws only if the cache already closed the page.
        assertThrows(IllegalStateException::class.java) { renderer.close() }
        assertThrows(MissingEntryException::class.java) { cache[page.id] }
    }
}
