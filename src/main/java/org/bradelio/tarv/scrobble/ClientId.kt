package org.bradelio.tarv.scrobble

/** The app's name and version as ListenBrainz's submission_client fields. */
data class ClientId(val name: String, val version: String)
