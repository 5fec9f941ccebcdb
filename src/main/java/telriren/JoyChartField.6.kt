package telriren

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import telriren.chart.LineEditor
import telriren.editors.AxesEditor
import telriren.editors.AxisEditor

// This file shows part 7 of 10 of the JoyChartField top-level declarations. This part holds the
// coordinate editor's visibility setter, its button label and animated content, and the axis and
// line editor callbacks. It uses these members declared in other parts:
//   private fun isEditingCoordinates(editingCoordinates: MutableState<Boolean>): Boolean
//   @Composable private fun AxisEditorForm(editor: AxisEditor, label: String)
@Composable private fun RowScope.CoordinatesButtonText(editingCoordinates: MutableState<Boolean>) {
    // The label names the action a press will take: when the state is false, the editor is hidden.
    if (!editingCoordinates.value) {
        Text("Edit Coordinates")
    } else {
        Text("Hide Coordinates")
    }
}

@Composable private fun AnimatedVisibilityScope.CoordinatesEditorContent(editor: AxesEditor) {
    Column(
        modifier =
            Modifier
                .padding(4.dp)
                .border(
                    width = 2.dp,
                    color = LocalContentColor.current.copy(alpha = .5f),
                    shape = RoundedCornerShape(8.dp),
                )
                .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Y axis form sits above the X axis form, 8dp apart.
        AxisEditorForm(
            editor = editor.yAxis,
            label = "Vertical(Y)"
        )
        Spacer(modifier = Modifier.height(8.dp))
        AxisEditorForm(
            editor = editor.xAxis,
            label = "Horizontal(X)"
        )
    }
}

private fun setEditingCoordinates(editingCoordinates: MutableState<Boolean>, value: Boolean) {
    editingCoordinates.value = value
}

private fun setAxisLabel(editor: AxisEditor, text: String) {
    editor.label(text)
}

/**
 * Takes a FocusState so it fits a focus-change callback; focus changes on the axis fields do
 * nothing.
 */
private fun ignoreAxisFocus(state: FocusState) {
}

private fun setAxisMin(editor: AxisEditor, value: Double) {
    editor.min(value)
}

private fun setAxisMax(editor: AxisEditor, value: Double) {
    editor.max(value)
}

private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun readDescription(description: MutableState<String>): String = description.value

private fun writeDescription(description: MutableState<String>, value: String) {
    description.value = value
}

/**
 * The local name state is written before the editor, so a field reading that state shows exactly
 * the typed text; both receive the same string.
 */
private fun setLineTitle(editor: LineEditor, name: MutableState<String>, text: String) {
    writeName(name, text)
    editor.title(text)
}

private fun ignoreNameFocus(state: FocusState) {
}

/**
 * As with the title, the local description state and the editor receive the same text, state
 * first.
 */
private fun setLineDescription(editor: LineEditor, description: MutableState<String>, text: String) {
    writeDescription(description, text)
    editor.description(text)
}

private fun ignoreDescriptionFocus(state: FocusState) {
}
