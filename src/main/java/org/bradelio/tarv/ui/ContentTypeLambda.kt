/*
 * Adapts a per-item content-type function into an index-based lambda by looking up items[index].
 */
package org.bradelio.tarv.ui

/** `contentType = { index -> contentType(items[index]) }`. */
class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
