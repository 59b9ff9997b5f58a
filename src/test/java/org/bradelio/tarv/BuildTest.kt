package org.bradelio.tarv

import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.bradelio.tarv.model.SeedStations
import org.bradelio.tarv.ui.StationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun pinnedIdsResolveAndStationsAreSeeded() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The hand-written R.java keeps its numbers; aapt's resources must answer to them.
        assertEquals("TARV", ctx.getString(R.string.app_name))
        assertEquals("string", ctx.resources.getResourceTypeName(R.string.playback_channel))
        assertNotNull(ResourcesCompat.getDrawable(ctx.resources, R.drawable.tarv_mark, null))
        assertEquals("Theme.Tarv", ctx.resources.getResourceEntryName(R.style.Theme_Tarv))

        StationStore.init(ctx)
        assertEquals(SeedStations.stations.map { it.url }, StationStore.all.value.map { it.url })
        assertEquals(18, StationStore.all.value.size)
    }
}
