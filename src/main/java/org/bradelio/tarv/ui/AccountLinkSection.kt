/*
 * Shows one of two layouts, depending on whether the collector token is blank: a form for entering
 * a six-digit link code, or a linked status line with an Unlink button. All state comes from the
 * caller as State holders, so this section only reads and writes them. The Link button passes the
 * coroutine scope and the busy, code and error holders to submitLink. Nothing here writes
 * collectorToken directly, so the layout changes only when the caller's token state changes.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.bradelio.tarv.discover.CollectorAccount

// Account-linking section of the Settings dialog:
//   no token → six-digit code field + Link button
//   linked   → status line + Unlink button
@Composable
internal fun ColumnScope.AccountLinkSection(
    scope: CoroutineScope,
    collectorToken: State<String>,
    linkCode: MutableState<String>,
    linkError: MutableState<String?>,
    linkBusy: MutableState<Boolean>,
) {
    // A token that is empty or only whitespace counts as unlinked, so the entry form is shown.
    if (collectorToken.value.isBlank()) {
        Text(
            "Optional. On player-hub.example open your account → " +
                "Players → Add player, then enter the code here. " +
                "Your favorites sync both ways.",
            style = crtText(
                MaterialTheme.typography.bodySmall,
                TarvColors.dim,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // onValueChange keeps only the digits and cuts the input to six, so pasting "12-34 567"
        // stores "123456". Any edit also clears the previous error message. The sixDigitSpacing
        // transformation changes only how the code is displayed, so linkCode always holds plain
        // digits.
        OutlinedTextField(
            value = linkCode.value,
            onValueChange = { v ->
                linkCode.value = v
                    .filter { it.isDigit() }
                    .take(6)
                linkError.value = null
            },
            modifier = Modifier
                .width(120.dp)
                .align(
                    Alignment.CenterHorizontally,
                ),
            placeholder = { Text("123456") },
            singleLine = true,
            visualTransformation =
                sixDigitSpacing,
            keyboardOptions = KeyboardOptions(
                keyboardType = androidx
                    .compose
                    .ui
                    .text
                    .input
                    .KeyboardType
                    .Number,
            ),
        )
        Spacer(Modifier.height(4.dp))
        // Busy takes precedence over the error. While linking, the spinner row replaces the error
        // message. The message shows again only when busy is false and linkError is still set.
        when {
            linkBusy.value -> Row(
                verticalAlignment = Alignment
                    .CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(18.dp),
                    strokeWidth = 2.dp,
                    color =
                        TarvColors
                            .radioCyan,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Linking…",
                    style = crtText(
                        MaterialTheme
                            .typography
                            .bodyMedium,
                        TarvColors.dim,
                    ),
                )
            }
            else -> linkError.value?.let { msg ->
                Text(
                    msg,
                    style = crtText(
                        MaterialTheme
                            .typography
                            .bodyMedium,
                        TarvColors.heart,
                    ),
                )
            }
        }
        // The button is enabled only with exactly six digits and no link in progress, so a second
        // tap cannot start another submit while one is running.
        TextButton(
            onClick = {
                submitLink(
                    scope,
                    linkBusy,
                    linkCode,
                    linkError,
                )
            },
            enabled = !linkBusy.value &&
                linkCode.value.length == 6,
        ) { Text("Link") }
    } else {
        Text(
            "Linked ✓ — favorites sync both ways " +
                "with your player-hub.example account",
            style = crtText(
                MaterialTheme.typography.bodySmall,
                TarvColors.accent,
            ),
        )
        // Clears the local code and error after unlinking, so a later relink starts with an empty
        // field and no old message.
        TextButton(
            onClick = {
                CollectorAccount.unlink()
                linkCode.value = ""
                linkError.value = null
            },
        ) { Text("Unlink") }
    }
}
