/*
 * Delegates an artist-list station search to CollectorApi, passing its nullable result through.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.discover.CollectorApi
import org.bradelio.tarv.discover.Suggestion

suspend fun fetchByArtists(artists: List<String>): List<Suggestion>? = CollectorApi.byArtists(artists)
