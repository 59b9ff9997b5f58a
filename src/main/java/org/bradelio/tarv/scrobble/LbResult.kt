/*
 * Sealed result with exactly three outcomes, Ok, Retry and Drop, so a `when` over LbResult can
 * cover every case without an else branch.
 */
package org.bradelio.tarv.scrobble

sealed class LbResult {
    object Ok : LbResult()
    /**
     * afterSec defaults to null, so Retry() carries no seconds value.
     */
    data class Retry(val afterSec: Int? = null) : LbResult()
    object Drop : LbResult()
}
