package org.bradelio.tarv.record

import android.content.Context

/** Writes a finished track into MediaStore. Declaration only; the record issue gives it behaviour. */
class Finalizer(private val context: Context)
