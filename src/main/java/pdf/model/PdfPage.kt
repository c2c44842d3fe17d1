/*
 * Holds an opened page under its own id and its document's id; close closes only the page.
 */
package pdf.model

import android.graphics.pdf.PdfRenderer

class PdfPage(val id: String, val documentId: String, val pageRenderer: PdfRenderer.Page) {

    fun close() {
        pageRenderer.close()
    }
}
