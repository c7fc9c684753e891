/*
 * Keeps at most five Int-keyed strings, dropping the least recently accessed entry.
 */
package app.evbeto

class DecodedPageCache : LinkedHashMap<Int, String>(7, 0.75f, true) { override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, String>) = size > 5 }
