package telriren

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.editors.ChartFieldEditor

// Animated content of the chart field: a clickable preview that opens a full-screen capture dialog.
@Composable
private fun AnimatedVisibilityScope.JoyChartFieldContent(editor: ChartFieldEditor, mode: Mode, onSignal: (Signal<*>) -> Unit) {
    // Cached per editor instance, so a new editor gives a fresh field.
    val field = remember(editor){ editor.field }
    // Starts false, so the dialog is closed on first composition.
    val capturing = remember { mutableStateOf(false) }
    // Watched as state so the capture content recomposes when the lines change.
    val lines = editor.lines.current.watchAsState()
    val readonly = field.disabled || mode == Mode.readonly
    // The whole column takes clicks even when readonly, so a disabled field can still open the
    // dialog; readonly is only passed on to the capture content.
    Column(modifier = Modifier.testTag(editor.field.id).clickable { onChartClick(onSignal, capturing) }.fillMaxWidth()) {
        JoyTitle(field.title, Modifier.testTag(field.id + "-preview-title"))
        Spacer(modifier = Modifier.height(8.dp))
        Box(modifier = Modifier
            .fillMaxWidth()
            .border(
                2.dp,
                LocalContentColor.current.copy(alpha = 0.4f),
                RoundedCornerShape(4.dp)
            )
            .height(50.dp)) {
            Icon(
                imageVector = Icons.Filled.StackedLineChart,
                contentDescription = "View Chart",
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // The dialog exists only while capturing is true.
        if (isCapturing(capturing)) {
            Dialog(
                onDismissRequest = { onDialogDismiss(onSignal, capturing) },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(
                    modifier = Modifier
                        .testTag(field.id + "-capture")
                        .padding(horizontal = 8.dp, vertical = 16.dp)
                        .fillMaxSize(0.96f)
                ) {
                    captureContent(lines, editor, field, onSignal, capturing, readonly)
                }
            }
        }
    }
}

private fun cordinatesEditorEditingCoordinates(editingCoordinates: MutableState<Boolean>) : Boolean{
    return editingCoordinates.value
}
