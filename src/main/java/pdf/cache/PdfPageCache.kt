/*
 * Tracks open PDF pages by generated id, each tagged with its document's id. openPage wraps a
 * renderer page and stores it, and releaseEntry closes the page, then removes it.
 */
package pdf.cache

import android.annotation.TargetApi
import android.graphics.pdf.PdfRenderer
import android.os.Build
import pdf.model.PdfPage
import java.io.IOException
import pdf.util.nextId

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PdfPageCache : BaseCache<PdfPage>() {

    @Throws(IOException::class)
    public override fun releaseEntry(id: String) {
        get(id).close()
        super.releaseEntry(id)
    }

    /**
     * The documentId is stored on the page as given; nothing here checks that such a document is
     * in a cache.
     */
    fun openPage(documentId: String, pageRenderer: PdfRenderer.Page): PdfPage {
        val id = nextId()
        return PdfPage(id, documentId, pageRenderer).also { put(id, it) }
    }

}
