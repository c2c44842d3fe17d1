/*
 * Holds a renderer and its descriptor under an id; close shuts the renderer first, then the
 * descriptor.
 */
package pdf.model

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

class PdfDocument(val id: String, val renderer: PdfRenderer, val descriptor: ParcelFileDescriptor) {

    fun close() {
        renderer.close()
        descriptor.close()
    }
}
