package org.bradelio.tarv.model

// Extra key that carries a track's raw artist tag.
const val EXTRA_RAW_ARTIST = "tarv.raw_artist"
