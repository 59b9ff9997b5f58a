package org.bradelio.tarv.record

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.bradelio.tarv.model.RadioStation

/** Records a station's stream and saves liked tracks. Declaration only; the record issue gives it behaviour. */
class Ripper(
    private val context: Context,
    private val station: RadioStation,
    private val scope: CoroutineScope,
    private val finalizer: Finalizer,
) {
    var onTitle: (String?) -> Unit = {}
    var onSaved: (android.net.Uri) -> Unit = {}
    var onNoMeta: (String) -> Unit = {}

    @Volatile
    var currentTitle: String? = null
        private set

    suspend fun run() {}
    fun requestStop() {}
    fun savingWanted(): Boolean = false
    fun like(title: String?) {}
}
