package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.util.Haptics

internal class ManageStationClick(
    private val isOthers: Boolean,
    private val ctx: Context,
    private val st: RadioStation,
    private val manageStation: MutableState<RadioStation?>,
) : () -> Unit {
    /**
     * A click on the others entry does nothing: no haptic tick and no dialog state change.
     */
    override fun invoke() {
        // the "others" entry has no station to manage
        if (!isOthers) {
            Haptics.tick(ctx)
            writeManageStation(manageStation, st)
        }
    }
}
