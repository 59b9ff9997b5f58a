/*
 * Shows the recorder state's current notice as a long toast each time it is invoked, and shows
 * nothing when the notice is null; repeated calls repeat the toast.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import org.bradelio.tarv.record.RecorderUiState

class NoticeToastBlock(private val recState: State<RecorderUiState>, private val ctx: Context) {
    operator fun invoke() {
        recState.value.notice?.let { n ->
            Toast.makeText(
                ctx,
                n,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
