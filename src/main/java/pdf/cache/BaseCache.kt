/*
 * Gives subclasses a string-keyed map of values: put stores or overwrites, get returns the value
 * or throws MissingEntryException for an unknown id, and releaseEntry removes one entry.
 */
package pdf.cache

import java.io.IOException

/**
 * Simple base cache class that stores entries by id
 */
abstract class BaseCache<T> {

    private val entries: HashMap<String, T> = hashMapOf()

    private fun hasEntry(id: String): Boolean {
        return entries.containsKey(id)
    }

    fun clear() {
        entries.clear()
    }

    /**
     * Subclasses override this to close the value first and then call super to drop it from the
     * map.
     */
    @Throws(IOException::class)
    protected open fun releaseEntry(id: String) {
        entries.remove(id)
    }

    operator fun get(id: String): T {
        return if (hasEntry(id)) entries[id]!!
        else throw MissingEntryException(id)
    }

    fun put(id: String, value: T) {
        entries[id] = value
    }
}
