package org.bradelio.tarv.ui

/** Returns `null` for any list item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, and null comes back for every input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
