/*
 * Maps an index to the content type of that item; a bad index throws.
 */
package org.bradelio.tarv.ui

internal class ItemsTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
