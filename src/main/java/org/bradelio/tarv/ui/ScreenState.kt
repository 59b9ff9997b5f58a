/*
 * Thin getters and setters over the main screen's state holders. Effects and click actions outside
 * the composable use them to read and write the very holders MainScreen remembered. A write here
 * recomposes every reader of that holder, just as a write inside the UI would.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.record.RecorderUiState

// Reads and writes of the main screen's state holders, as the effects and click actions call them.

internal fun readMode(mode: MutableState<OverlayMode>): OverlayMode = mode.value
internal fun writeMode(mode: MutableState<OverlayMode>, value: OverlayMode) { mode.value = value }
/**
 * This returns the recorder snapshot at the moment of the call and is not updated afterwards.
 */
internal fun readRec(rec: State<RecorderUiState>): RecorderUiState = rec.value
internal fun readCurStation(cur: MutableState<RadioStation?>): RadioStation? = cur.value
internal fun writeCurStation(cur: MutableState<RadioStation?>, value: RadioStation?) { cur.value = value }
internal fun writeShowTracks(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun writeStationMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
internal fun writeManageStation(manage: MutableState<RadioStation?>, value: RadioStation?) { manage.value = value }
internal fun writeLikedNow(liked: MutableState<Boolean>, value: Boolean) { liked.value = value }
internal fun readHeartTrigger(trigger: MutableIntState): Int = trigger.intValue
internal fun writeHeartTrigger(trigger: MutableIntState, value: Int) { trigger.intValue = value }
/**
 * The value is compared with the CRT clock, so it must be in crtState.time's seconds. tuneStation
 * passes time + 1.5.
 */
internal fun writeSuppressTearUntil(until: MutableFloatState, value: Float) { until.floatValue = value }
