package telriren

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.editors.PagesState
import telriren.utils.Option

/** A menu of the document's pages, showing the current one; [onSelect] gets the picked page's id. */
@Composable
fun JoyPageSelector(pages: PagesState, onSelect: (String) -> Unit) {
    val options = pages.pages.map { Option(it.id, it.name) }
    RawDropField(
        options = options,
        selectedOptions = options.filter { it.id == pages.page.id },
        enabled = true,
        multiple = false,
        clearable = false,
        onSelect = { onSelect(it.id) },
        modifier = Modifier.testTag("pages"),
    )
}
