/*
 * Private adapter that applies key to the item at the given index.
 */
package org.bradelio.tarv.ui

private class OtherItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
