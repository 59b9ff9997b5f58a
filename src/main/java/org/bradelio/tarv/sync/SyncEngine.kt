package org.bradelio.tarv.sync

private const val TAG = "TARV/SyncEngine"

private const val PROTO = 1

/** Consecutive authentication failures after which a pass stops. */
private const val MAX_CONSEC_FAIL = 5
