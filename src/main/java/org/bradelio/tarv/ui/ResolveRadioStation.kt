/*
 * Looks up a suggestion's uuid through CollectorApi and converts the result to a RadioStation, or
 * returns null when the lookup returns null.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.discover.Suggestion
import org.bradelio.tarv.discover.toRadioStation
import org.bradelio.tarv.model.RadioStation

internal suspend fun resolveRadioStation(s: Suggestion): RadioStation? =
    CollectorApi.station(s.uuid)?.toRadioStation()
