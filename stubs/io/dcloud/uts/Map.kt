// Stand-in for the uni-app runtime's JS-like Map and the helpers that its compiled modules call.
package io.dcloud.uts

class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    val size: Number get() = entries.size

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun delete(key: K): Boolean = entries.keys.remove(key)

    fun clear() = entries.clear()

    /** As in JS, an entry deleted during the walk is not visited after. */
    fun forEach(callback: (value: V, key: K, map: Map<K, V>) -> Unit) {
        for (key in entries.keys.toList()) {
            @Suppress("UNCHECKED_CAST")
            if (entries.containsKey(key)) callback(entries[key] as V, key, this)
        }
    }
}

/** The array literal. */
fun <T> _uA(vararg items: T): List<T> = items.toList()

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()
