package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState

/** Clear the liked flag. */
internal suspend fun likedResetter(likedNowState: MutableState<Boolean>) { likedNowState.value = false }
