/*
 * Returns the scrobble queue size, or zero if reading it throws.
 */
package org.bradelio.tarv.ui

import android.content.Context
import org.bradelio.tarv.scrobble.ScrobbleQueue

internal fun scrobbleQueueSize(ctx: Context): Int = try {
    ScrobbleQueue.default(ctx).size()
} catch (_: Throwable) {
    0
}
