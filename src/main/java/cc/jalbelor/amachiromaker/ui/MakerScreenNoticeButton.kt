package cc.jalbelor.amachiromaker.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MakerScreenNoticeButton(
    onAcceptNotice: () -> Unit,
    showNotice: MutableState<Boolean>,
) {
    // The accept callback runs before the notice is hidden; both happen on every click.
    TextButton(
        onClick = {
            onAcceptNotice()
            showNotice.value = false
        },
    ) { Text("知道啦") }
}
