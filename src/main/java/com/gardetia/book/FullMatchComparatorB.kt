package com.gardetia.book

/**
 * Same ordering as FullMatchComparator: both strings are lowercased, so case differences compare
 * equal.
 */
@Suppress("ALL")
internal class FullMatchComparatorB : Comparator<String> { override fun compare(a: String, b: String): Int { return compareValues(a.lowercase(), b.lowercase()) } }
