/*
 * Presents an enum's constant array as a read-only, random-access list. Lookups use each
 * constant's ordinal as its index, so contains, indexOf and lastIndexOf check a single slot by
 * identity instead of scanning the array.
 */
package app.enums

import java.io.Serializable
import java.util.RandomAccess

class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, RandomAccess, Serializable {
    override val size: Int get() = entries.size

    /**
     * A constant whose ordinal is out of range, or whose slot holds a different object, yields
     * false.
     */
    override fun contains(element: T): Boolean = entries.getOrNull(element.ordinal) === element
    override fun get(index: Int): T {
        val entriesSize = entries.size
        if (index < 0 || index >= entriesSize) throw IndexOutOfBoundsException("index: $index, size: $entriesSize")
        return entries[index]
    }
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }
    override fun lastIndexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }
}
