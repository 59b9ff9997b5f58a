/*
 * Orders strings case-insensitively by comparing lowercased copies, e.g. "apple" before "Banana".
 */
package org.bradelio.tarv.ui

class LowercaseAscending : Comparator<String> {
    override fun compare(a: String, b: String) =
        compareValues(a.lowercase(), b.lowercase())
}
