/*
 * While the lifecycle is at least STARTED, reads the pending trash ids and, when asking is
 * allowed, prompts the user to move the ones still present to the system trash. Each return to
 * STARTED repeats the check.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bradelio.tarv.sync.PendingTrash
import org.bradelio.tarv.sync.SyncIndex

class TrashLifecycleBlock(
    private val lifecycle: Lifecycle,
    private val ctx: Context,
    private val trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val consentTarget: MutableState<String>
) {
    suspend operator fun invoke() {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val pending = PendingTrash.all(ctx)
            // Proceeds only when ids are pending and PendingTrash.mayAsk permits a prompt now.
            if (!(pending.isEmpty() || !PendingTrash.mayAsk(ctx))) {
                val index = SyncIndex(ctx)
                // aliveEntries runs on Dispatchers.IO, off the main thread.
                val survivors: Set<Long> = withContext(Dispatchers.IO) {
                    aliveEntries(pending, index)
                }
                // With no survivors there is nothing to trash, so the pending list is cleared
                // without a prompt.
                if (survivors.isEmpty()) {
                    PendingTrash.clear(ctx)
                } else {
                    // createTrashRequest needs API 30 or newer. Any exception, including a failed
                    // ComponentActivity cast, becomes null, which skips the prompt and leaves it
                    // unmarked as asked.
                    val pi = runCatching {
                        MediaStore.createTrashRequest(
                            (ctx as ComponentActivity).contentResolver,
                            survivors.map { id -> index.uriFor(id) },
                            true
                        )
                    }.getOrNull()
                    if (pi != null) {
                        consentTarget.value = "sync"
                        trashLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                        // Asked: the next request waits a day (PendingTrash.mayAsk).
                        PendingTrash.markAsked(ctx)
                    }
                }
            }
        }
    }
}
