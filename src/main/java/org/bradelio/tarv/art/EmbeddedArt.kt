package org.bradelio.tarv.art

import android.net.Uri

/** The cover of a library item: the picture embedded in the file at [uri]. */
data class EmbeddedArt(val uri: Uri)
