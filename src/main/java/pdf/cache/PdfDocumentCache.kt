/*
 * Tracks open PDF documents by generated id. openDocument wraps a descriptor and renderer in a
 * PdfDocument and stores it. releaseEntry closes the document before removing it.
 */
package pdf.cache

import android.annotation.TargetApi
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import pdf.model.PdfDocument
import java.io.IOException
import pdf.util.nextId

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PdfDocumentCache : BaseCache<PdfDocument>() {

    @Throws(IOException::class)
    public override fun releaseEntry(id: String) {
        get(id).close()
        super.releaseEntry(id)
    }

    fun openDocument(data: Pair<ParcelFileDescriptor, PdfRenderer>?): PdfDocument {
        val id = nextId()
        // A null pair throws a NullPointerException here, after an id has been taken but before
        // anything is stored.
        val (descriptor, renderer) = data!!
        return PdfDocument(id, renderer, descriptor).also { put(id, it) }
    }

}
