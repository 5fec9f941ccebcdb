package telriren

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.DocumentEditor
import telriren.editors.TextFieldEditor
import telriren.fields.TextField

@Suppress("DEPRECATION")
class FormTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun typingIntoATextFieldStoresTheTextInItsEditor() {
        val editor = DocumentEditor(listOf(TextField("name", "Name")), listOf(Page("p1", "Page 1", listOf(FieldPosition("name")))))
        rule.setContent { Form(editor) }
        rule.onNodeWithTag("name-body").performTextInput("Ada")
        rule.waitForIdle()
        assertEquals("Ada", (editor.fields.from("p1").single() as TextFieldEditor).value)
    }
}
