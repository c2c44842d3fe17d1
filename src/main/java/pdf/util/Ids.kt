package pdf.util

import java.util.UUID

/**
 * A new id on each call, unique across the caches.
 */
fun nextId(): String = UUID.randomUUID().toString()
