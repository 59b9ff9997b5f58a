package org.bradelio.tarv.ui

import androidx.compose.runtime.MutableState
import org.bradelio.tarv.discover.CollectorApi

// claims the six-digit link code at the collector and returns the
// account token
internal fun claimLinkCode(
    linkCode: MutableState<String>,
): String? = CollectorApi.claim(linkCode.value)
