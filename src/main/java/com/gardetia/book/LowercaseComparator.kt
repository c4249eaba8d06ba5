package com.gardetia.book

import java.util.Comparator

// orders strings case-insensitively (by their lower-case form)
class LowercaseComparator<T> : Comparator<T> {
    /**
     * Non-String arguments throw ClassCastException. Strings differing only in case compare as
     * equal.
     */
    override fun compare(a: T, b: T): Int =
        (a as String).lowercase().compareTo((b as String).lowercase())
}
