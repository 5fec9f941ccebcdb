/*
 * Shows an image field whose caller-supplied preview receives a PreviewParams bundle and can open
 * a near full-screen dialog that lists the image URLs in a staggered grid. The URL list and the
 * selection are Compose state lists owned here and passed by reference to both the preview and the
 * dialog, so changes made through either are seen by the other. Opening and closing go through the
 * lambda given to PreviewParams, which sets the local dialog flag and reports to onDialog.
 * Removing the selected URLs shrinks the list, reports through onRemoved, clears the selection and
 * may close the dialog.
 */
package telriren.image

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.utils.Attachment

@Composable
fun RawImageField(
    id:String,
    title:String,
    uploaded:List<Attachment>,
    readonly:Boolean,
    onUpload:(suspend () -> List<String>)? = null,
    onDialog:(Boolean) -> Unit,
    onAdded:(List<String>) -> Unit,
    onRemoved:(List<String>) -> Unit,
    preview:@Composable (PreviewParams) -> Unit,
) {

    // Built once from the attachments' URLs. Because remember has no key, a later change to
    // uploaded does not rebuild this list; here only the removal action below shrinks it.
    val value = remember { mutableStateListOf(*uploaded.map { it.url }.toTypedArray()) }

    // Holds the URLs ticked in the dialog. It is shared with the preview through PreviewParams and
    // emptied after each removal.
    val selected = remember {
        mutableStateListOf<String>()
    }

    var isDialogOpened by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // Keyed on the dialog flag, so a new PreviewParams is built each time the dialog opens or
    // closes. The upload click handler below is keyed on this instance, so it is rebuilt as well.
    val params by remember(isDialogOpened) {
        derivedStateOf {
            PreviewParams(
                value,
                {
                    // Sets the local flag first, so this composable shows or hides the dialog, and
                    // then tells the caller.
                    isDialogOpened = it
                    onDialog(it)
                },
                selected,
                onAdded,
                readonly,
                onUpload,
                scope
            )
        }
    }

    // The preview is composed whether or not the dialog is open.
    preview(params)

    if (isDialogOpened) {
        // Platform default width is turned off so that the surface below can take 95 percent of
        // the window in both directions.
        Dialog(
            onDismissRequest = params::closeModal,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            )
        ) {
            Surface(modifier = Modifier.fillMaxSize(0.95f)) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.padding(start = 4.dp)
                    ) {

                        Text(text = title, Modifier.padding(8.dp))

                        // In readonly mode the upload and remove row is not shown, which is why
                        // the grid below drops its top padding to zero.
                        if (!readonly) {
                            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {

                                val onUploadLabel = remember(params) { uploadClick(params) }

                                UploadLabel(
                                    modifier = Modifier.testTag(id + "-body-upload").padding(8.dp),
                                    onUploadLabel
                                )

                                Spacer(modifier = Modifier.width(8.dp))

                                val color = Color.Red.copy(alpha = 0.6f)

                                // Keyed only on the two callbacks. The lambda captures value and
                                // selected, which are remembered lists, so those references stay
                                // the same across recompositions.
                                val onRemoved = remember(onRemoved, onDialog) {
                                    {
                                        value.removeAll(selected)
                                        onRemoved(selected)
                                        selected.clear()
                                        // The dialog stays open only while more than one URL
                                        // remains. For example, if two of three URLs are removed,
                                        // one is left, so the flag becomes false and
                                        // onDialog(false) is reported. If only one of three is
                                        // removed, two are left and the dialog stays open.
                                        isDialogOpened = value.size > 1
                                        if (!isDialogOpened) {
                                            onDialog(false)
                                        }
                                    }
                                }

                                // Enabled only while at least one image is selected. Because
                                // selected is a state list, ticking or clearing an image
                                // recomposes this button.
                                OutlinedButton(
                                    onClick = onRemoved,
                                    enabled = selected.isNotEmpty(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = color
                                    ),
                                    border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(color)),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                ) {
                                    Text(text = "Remove")
                                }
                            }
                        }

                    }

                    val minColumnWidth = 150.dp
                    // Adaptive makes as many columns as fit, each at least 150 dp wide; for
                    // example, a grid 600 dp wide gets four columns.
                    val columns = StaggeredGridCells.Adaptive(minColumnWidth)

                    // The grid shares the box with the header, so it is pushed below the upload row
                    LazyVerticalStaggeredGrid(
                        columns = columns,
                        modifier = Modifier.padding(top = if(readonly) 0.dp else 100.dp)
                    ) {
                        items(value) { url ->

                            val checked = selected.contains(url)

                            // Rebuilt whenever the checked state of this URL flips, so the handler
                            // always works from the current value.
                            val onChecked = remember(checked) { toggleSelection(checked, selected) }

                            Picture(
                                imageUrl = url,
                                checked = checked,
                                onChecked = if(!readonly) {
                                    // Passing null in readonly mode leaves each picture without a
                                    // toggle handler.
                                    onChecked
                                } else null,
                                cornerRadius = 4.dp,
                                modifier = Modifier.testTag(id + "-body-image-" + url),
                            )
                        }
                    }

                    // Drawn after the grid in the same Box, so it sits on top in the top-right
                    // corner. Clicking it closes the dialog through the same path as a dismiss
                    // request.
                    Icon(
                        Icons.Outlined.Close,
                        "Close Model",
                        modifier = Modifier.align(
                            Alignment.TopEnd
                        ).clickable { params.closeModal() }
                    )
                }
            }
        }
    }

}
