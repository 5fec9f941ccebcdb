/*
 * Renders a table cell that shows the chosen Option2 entries as one chip and opens a full-width
 * dialog for editing them. The value list drives the chip label and seeds an editable selection
 * list, which is rebuilt whenever value or options change. In the dialog, checkbox rows toggle
 * entries in that list. Done reports the edited list through onChange, while Close restores value
 * and reports that instead. With multi false, checking a row first clears the earlier choices.
 */
package telriren.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.common.toColor
import telriren.utils.Option2

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoyMultiSelectCell(
   options: List<Option2>, value: List<Option2>,
   modifier: Modifier = Modifier, borders: Boolean = false, multi: Boolean = true,
   onChange: ((List<Option2>?) -> Unit)? = null
) {
   // Shared by the chip, the blank placeholder and the dialog buttons; while true, the dialog is
   // shown.
   val openWidget = remember { mutableStateOf(false) }
   // Maps each value entry to the options entry with the same id and drops ids not in options, so
   // value [b, z] over options [a, b] gives [b]. Keying on value and options discards unsaved
   // edits when either changes.
   val selected = remember(value, options) { mutableStateListOf(*value.mapNotNull { vl -> options.find { it.id == vl.id } }
      .toTypedArray()) }
   // When borders is false, the colors are used only to pick a border color, and the border is
   // then drawn transparent.
   val colors = if (borders) {
      OutlinedTextFieldDefaults.colors()
   } else {
      OutlinedTextFieldDefaults.colors(
         focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent
      )
   }
   Box(modifier = Modifier
      .fillMaxWidth()
      .height(height = OutlinedTextFieldDefaults.MinHeight)
      .border(0.8.dp, if (borders) colors.unfocusedIndicatorColor else Color.Transparent, OutlinedTextFieldDefaults.shape), contentAlignment = Alignment.TopStart) {
      // The label comes from value, not from the edited selection, so it changes only after the
      // caller passes a new value; three values named A, B, C read "A +2".
      value.firstOrNull()?.let {
         AssistChip(
            onClick = { openWidget.value = !openWidget.value },
            label = { Text(it.value + if (value.size > 1) " +${value.size - 1}" else "") },
            modifier = Modifier
               .padding(8.dp)
               .clickable { openWidget.value = !openWidget.value },
            colors = AssistChipDefaults.assistChipColors().copy(containerColor = it.color?.toColor() ?: Color.Transparent)
         )
      } ?: Text("", modifier = Modifier
         .fillMaxSize()
         .clickable { openWidget.value = !openWidget.value })
   }

   if (openWidget.value) {
      // Turning off the platform default width lets the Surface below span the screen, apart from
      // its padding.
      Dialog(
         onDismissRequest = { openWidget.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)
      ) {
         // The caller's modifier styles this dialog surface, not the cell box above.
         Surface(modifier = modifier
            .padding(vertical = 16.dp, horizontal = 8.dp)
            .fillMaxWidth()
            .heightIn(min = 200.dp)) {
            Column(modifier = Modifier.fillMaxSize()) {
               Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                  Text(
                     text = if (multi) "Multiselect" else "Single Select",
                     modifier = Modifier.weight(1f)
                  )
                  // Hands the live selection list itself to onChange, then closes.
                  Button(onClick = {
                     onChange?.invoke(selected)
                     openWidget.value = false
                  }) { Text(text = "Done") }

                  // Resets the selection to value before closing, so reopening starts from the
                  // caller's state, and reports value unchanged.
                  Button(onClick = {
                     selected.clear()
                     selected.addAll(value)
                     onChange?.invoke(value)
                     openWidget.value = false
                  }, modifier = Modifier.padding(8.dp)) { Text(text = "Close") }

               }
               Card(
                  modifier = Modifier
                     .fillMaxWidth()
               ) {
                  LazyColumn(
                     modifier = Modifier
                        .fillMaxSize()
                  ) {
                     items(options.size) { index ->
                        val option = options[index]
                        Row(modifier = Modifier.fillMaxWidth().background(option.color?.toColor() ?: Color.Transparent), verticalAlignment = Alignment.CenterVertically) {
                           // Matches by id rather than by object, so entries are checked whenever
                           // they share an id with the option.
                           val checked = selected.map { it.id }.contains(option.id)
                           Checkbox(checked = checked, onCheckedChange = { toAdd ->
                              if (toAdd) {
                                 // In single mode, clearing before adding leaves only the newly
                                 // checked option selected.
                                 if (!multi) selected.clear()
                                 selected.add(option)
                              }
                              else selected.remove(option)
                           })
                           Text(text = option.value, modifier = Modifier.weight(1f))
                        }
                        HorizontalDivider()
                     }
                  }
               }
            }
         }
      }
   }
}
