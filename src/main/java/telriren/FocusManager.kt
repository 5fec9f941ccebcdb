package telriren

import androidx.compose.ui.focus.FocusState

/** Turns focus changes into signals: gaining focus sends Focus; losing it runs [commit] and sends Blur. */
class FocusManager(private val onSignal: (Signal<Nothing>) -> Unit, private val commit: () -> Unit) {
    private var focused = false

    val handler: (FocusState) -> Unit = { state ->
        if (state.hasFocus != focused) {
            focused = state.hasFocus
            if (focused) {
                onSignal(Signal.Focus)
            } else {
                commit()
                onSignal(Signal.Blur())
            }
        }
    }
}
