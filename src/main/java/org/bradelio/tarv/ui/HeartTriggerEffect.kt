/*
 * Advances the heart animation counter and sets likedNow whenever the recorder state reports a
 * positive liked count.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.bradelio.tarv.record.RecorderUiState

internal suspend fun heartTriggerEffect(
    rec: State<RecorderUiState>,
    heartTrigger: MutableIntState,
    likedNow: MutableState<Boolean>,
) {
    // bump the heart animation once anything has been liked
    if (readRec(rec).liked > 0) {
        // Incrementing gives every run a new value, for example 3 becomes 4.
        writeHeartTrigger(heartTrigger, readHeartTrigger(heartTrigger) + 1)
        writeLikedNow(likedNow, true)
    }
}
