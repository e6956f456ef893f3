/*
 * Text button whose click first records the notice as accepted and then hides it, in that order.
 */
package cc.jalbelor.amachiromaker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun NoticeConfirmButton(
    onAcceptNotice: () -> Unit,
    onHide: () -> Unit,
) {
    TextButton(
        onClick = {
            onAcceptNotice()
            onHide()
        },
    ) { Text("知道啦") }
}
