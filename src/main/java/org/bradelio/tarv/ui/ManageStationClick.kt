package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.util.Haptics

internal class ManageStationClick(
    private val foreign: Boolean,
    private val ctx: Context,
    private val st: RadioStation,
    private val manageStation: MutableState<RadioStation?>,
) : () -> Unit {
    /**
     * Foreign clicks do nothing: no haptic tick and no dialog state change.
     */
    override fun invoke() {
        // the "others" entry has no station to manage
        if (!foreign) {
            Haptics.tick(ctx)
            writeManageStation(manageStation, st)
        }
    }
}
