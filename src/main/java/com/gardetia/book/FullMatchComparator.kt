/*
 * Orders strings by their lowercase forms, so case never changes the order.
 */
package com.gardetia.book

internal class FullMatchComparator : Comparator<String> { override fun compare(a: String, b: String): Int { return compareValues(a.lowercase(), b.lowercase()) } }
