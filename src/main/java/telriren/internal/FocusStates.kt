package telriren.internal

import androidx.compose.ui.focus.FocusState

/** Focus states reported by controls that are not focusable themselves, such as the upload label. */
object ActiveFocusState : FocusState {
    override val isFocused = true
    override val hasFocus = true
    override val isCaptured = false
}

object InActiveFocusState : FocusState {
    override val isFocused = false
    override val hasFocus = false
    override val isCaptured = false
}
