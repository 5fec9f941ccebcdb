/*
 * Shows the first image in params.value, or an upload area when the list is empty. An upload click
 * marks focus active and gives params.onUploadHandler a callback that marks it inactive again.
 * When an image exists, a Picture shows it, flagged as an error when params.selected contains it,
 * and a button opens the modal. Removing an image changes params.value directly, then notifies
 * onRemove, and closes the modal once the list is empty.
 */
package telriren.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.sharp.ArrowCircleRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.internal.ActiveFocusState
import telriren.internal.InActiveFocusState

@Composable
internal fun FirstImagePreview(
  id: String,
  params: PreviewParams,
  onFocus: (focusState: FocusState?) -> Unit,
  onRemove: (url: String?) -> Unit
) {
  Column(
    modifier = Modifier
      .testTag("$id-preview")
      .fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    val first = params.value.firstOrNull()
    if (first == null) {
      fun onUploadClick() {
        // Upload starts only when an onUpload handler exists and the preview is editable;
        // otherwise the click does nothing and focus stays unchanged.
        if (params.onUpload != null && !params.readonly) {
          onFocus(ActiveFocusState)
          // Focus goes back to inactive only when the upload handler calls the given callback.
          params.onUploadHandler { onFocus(InActiveFocusState) }
        }
      }

      UploadLabel(
        modifier = Modifier
          .testTag("$id-preview-label")
          .fillMaxWidth()
          .height(200.dp), ::onUploadClick
      )
    } else {
      Box(
        contentAlignment = Alignment.TopStart
      ) {
        val hasError = params.selected.contains(first)

        // The list is changed before the emptiness check so the check sees the new size; removing
        // the only URL leaves size 0 and closes the modal.
        fun removeUrl(url: String) {
          params.value.remove(url)
          onRemove(url)
          if (params.value.isEmpty()) {
            params.setModalState(false)
          }
        }

        Picture(
          src = first,
          hasError = hasError,
          modifier = Modifier.testTag(id + "-preview-picture-" + first),
          onRemove = if (!params.readonly) {
            ::removeUrl
          } else {
            null
          }
        )
        Button(
          onClick = { params.openModal() },
          modifier = Modifier
            .align(Alignment.BottomEnd)
            .testTag("$id-preview-button")
            .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
          shape = RoundedCornerShape(8.dp),
          contentPadding = PaddingValues(8.dp, 0.dp),
        ) {
          // Counts the images after the first: size 3 gives "More +2", and size 1 gives just
          // "More".
          val extra = if (params.value.size - 1 == 0) {
            ""
          } else {
            " +${params.value.size - 1}"
          }
          Icon(Icons.Sharp.ArrowCircleRight, "more")
          Text(text = "More$extra")
        }
      }
    }
  }
}
