/*
 * Draws an info icon for a field and toggles a plain tooltip with the field tip's bold title and
 * its description each time the icon is tapped; nothing is drawn when the tip is not visible. The
 * tooltip state is persistent, so it stays open until the next tap, and each tap launches show or
 * dismiss in a scope tied to this composition.
 */
package telriren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import telriren.fields.Field
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoyTip(field: Field) {
    val tip = field.tip
    // Returning here skips the remember calls below, so their state is dropped while the tip is
    // hidden and the tooltip starts closed when the tip shows again.
    if (!tip.visible) return

    // Being persistent, the tooltip does not close on its own after a timeout.
    val tooltipState = rememberTooltipState(isPersistent = true)
    // The show and dismiss calls suspend, so they need a coroutine scope.
    val scope = rememberCoroutineScope()

    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        state = tooltipState,
        // Hover and long press would show the tooltip too, and a click would then hide it again,
        // so the click below is the only toggle.
        enableUserInput = false,
        tooltip = {
            PlainTooltip(
                caretSize = DpSize(10.dp, 20.dp),
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(text = tip.title, fontWeight = FontWeight.Bold)
                    Text(text = tip.description)
                }
            }
        }
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = tip.title,
            modifier = Modifier.clickable {
                scope.launch {
                    // Checking visibility lets a second tap close an open tooltip instead of
                    // showing it again.
                    if (tooltipState.isVisible) tooltipState.dismiss()
                    else tooltipState.show()
                }
            }
        )
    }
}
