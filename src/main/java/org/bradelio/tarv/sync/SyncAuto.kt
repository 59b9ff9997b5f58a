package org.bradelio.tarv.sync

private const val TAG = "TARV/SyncAuto"
private const val TICK_MIN = 30L          // auto-sync tick interval, minutes
private const val RECORDED_LAN_MIN = 5   // minutes, for a recorded LAN
