/*
 * Function object that returns null whatever argument it gets.
 */
package org.bradelio.tarv.ui

internal object ItemsDefaultNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
