/*
 * Thrown when a cache is asked for, or asked to release, an id it does not hold.
 */
package pdf.cache

class MissingEntryException(id: String) : Exception("No entry with id $id")
