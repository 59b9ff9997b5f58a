package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.model.RadioStation

// Suggestions similar to the given seed station.
internal suspend fun discoverSimilar(similarSeed: RadioStation): List<Suggestion>? {
    // Throws NullPointerException if the seed station has no uuid.
    return CollectorApi.similar(similarSeed.uuid!!)
}
