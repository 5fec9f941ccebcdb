/*
 * Tests the general form and its simpler fields: text, text area, number, barcode, block, rich
 * text and tips. Most tests build a one-page document with the form helper, act on nodes by test
 * tag, and then read the field objects back. Focus, change and blur events are reported with the
 * field and page ids. Some tests call waitForIdle or advance the main clock before reading a
 * value, because the stored value is only checked after that wait. Page tests cover both the page
 * selector and a fixed pageId, and PagesEditor is also tested without UI.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.PagesEditor
import telriren.fields.BarcodeField
import telriren.fields.BlockField
import telriren.fields.Field
import telriren.fields.NumberField
import telriren.fields.RichTextField
import telriren.fields.TextAreaField
import telriren.fields.TextField

class FormTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun typingIntoATextFieldStoresTheTextInItsEditor() {
        val name = TextField("name", "Name")
        rule.form(document(name))
        rule.onNodeWithTag("name-body").performTextInput("Ada")
        // Reading the field only after the form goes idle gives the typed text time to reach the
        // field.
        rule.waitForIdle()
        assertEquals("Ada", name.value)
    }

    @Test
    fun showsThePageFieldsInOrderWithHiddenFieldsTakingNoSpace() {
        val hidden = TextField("b", "B").apply { this.hidden = true }
        // Field("d", "Odd") is a plain Field that no editor supports, so by default it shows
        // nothing.
        rule.form(document(TextField("a", "A"), hidden, TextField("c", "C"), Field("d", "Odd")))
        rule.onNodeWithTag("b").assertDoesNotExist()
        // "! Odd" is how an unsupported field is labelled when it is shown.
        rule.onNodeWithText("! Odd").assertDoesNotExist()
        val a = rule.onNodeWithTag("a").getUnclippedBoundsInRoot()
        val c = rule.onNodeWithTag("c").getUnclippedBoundsInRoot()
        // C follows A with only the 8.dp gap, so the hidden B takes up no height.
        assertEquals(a.bottom + 8.dp, c.top)
    }

    @Test
    fun unsupportedFieldsShowOnlyWhenAskedFor() {
        rule.form(document(Field("d", "Odd")), showUnsupportedFields = true)
        rule.onNodeWithText("! Odd").assertIsDisplayed()
    }

    @Test
    fun thePageSelectorSwitchesPages() {
        val pages = listOf(page("p1", "a"), page("p2", "b"))
        rule.form(document(TextField("a", "A"), TextField("b", "B"), pages = pages))
        rule.onNodeWithTag("a").assertIsDisplayed()
        rule.onNodeWithTag("pages").performClick()
        rule.onNodeWithText("Page p2").performClick()
        rule.onNodeWithTag("b").assertIsDisplayed()
        rule.onNodeWithTag("a").assertDoesNotExist()
    }

    @Test
    fun pageIdPicksThePageWithoutTheSelector() {
        val pages = listOf(page("p1", "a"), page("p2", "b"))
        rule.form(document(TextField("a", "A"), TextField("b", "B"), pages = pages), pageId = "p2", navigation = false)
        rule.onNodeWithTag("b").assertIsDisplayed()
        // With navigation off there is no selector at all.
        rule.onNodeWithTag("pages").assertDoesNotExist()
    }

    @Test
    fun navigatingToNoPageKeepsTheCurrentOne() {
        val pages = PagesEditor(listOf(page("p1"), page("p2")))
        pages.navigate("p2")
        pages.navigate(null)
        pages.navigate("p9")
        // Null and an unknown id are both ignored, so p2 stays current.
        assertEquals("p2", pages.state.value.page.id)
    }

    @Test
    fun fieldsReportFocusChangeAndBlurWithTheirPage() {
        val events = Events()
        rule.form(document(TextField("a", "A"), TextAreaField("b", "B")), events)
        rule.onNodeWithTag("a-body").performClick()
        rule.onNodeWithTag("a-body").performTextInput("x")
        rule.onNodeWithTag("b-body").performClick()
        rule.waitForIdle()
        // Clicking B blurs A before B is focused. B has no blur yet, because it keeps focus.
        assertEquals(listOf("focus a@p1", "change a@p1", "blur a@p1", "focus b@p1"), events.seen)
    }

    @Test
    fun theTextAreaStoresWhatIsTypedOnceTheEditPauses() {
        val notes = TextAreaField("notes", "Notes")
        rule.form(document(notes))
        rule.onNodeWithTag("notes-body").performTextInput("two\nlines")
        // The text area stores only once typing pauses. Moving the test clock on by a second lets
        // that pause pass.
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
        assertEquals("two\nlines", notes.value)
    }

    @Test
    fun readonlyModeAndDisabledFieldsRefuseEdits() {
        val text = TextField("a", "A", "kept")
        val disabled = NumberField("n", "N", 1.0).apply { this.disabled = true }
        val code = BarcodeField("code", "Code", "kept")
        rule.form(document(text, disabled, code), mode = Mode.readonly, onCapture = { "SCANNED" })
        // runCatching keeps the test going where a node refuses text input. What matters is only
        // the values read at the end.
        listOf("a-body", "n-body").forEach { tag -> runCatching { rule.onNodeWithTag(tag).performTextInput("9") } }
        // The scan callback would return "SCANNED", but in readonly mode nothing must be stored.
        rule.onNodeWithContentDescription("Scan").performClick()
        rule.waitForIdle()
        assertEquals(listOf("kept", 1.0, "kept"), listOf(text.value, disabled.value, code.value))
    }

    @Test
    fun theNumberFieldRefusesLettersAndStoresADouble() {
        val weight = NumberField("w", "Weight")
        rule.form(document(weight))
        rule.onNodeWithTag("w-body").performTextInput("-1.5")
        // The letters are refused, so the earlier number survives.
        rule.onNodeWithTag("w-body").performTextInput("kg")
        rule.waitForIdle()
        // The typed text is stored as the Double -1.5.
        assertEquals(-1.5, weight.value)
        rule.onNodeWithText("-1.5").assertIsDisplayed()
    }

    @Suppress("DEPRECATION")
    @Test
    fun aFormOverAnotherDocumentShowsItsNumber() {
        // Holding the editor in Compose state lets the test swap in a whole new document.
        var editor by mutableStateOf(document(NumberField("w", "Weight", 1.0)))
        rule.setContent { Form(editor) }
        rule.onNodeWithText("1.0").assertIsDisplayed()
        editor = document(NumberField("w", "Weight", 2.0))
        // The form shows the new document's value, not the one from its first composition.
        rule.onNodeWithText("2.0").assertIsDisplayed()
    }

    @Test
    fun numbersAllowDigitsPointsMinusAndCommasOnly() {
        // Empty text, commas and a trailing point are allowed. An exponent and letters are not.
        assertEquals(listOf(true, true, true, false, false), listOf("", "-1,000.5", "1.", "1e5", "12a").map { it.isValidNumber() })
    }

    @Test
    fun theBarcodeFieldStoresTypedAndScannedCodes() {
        val code = BarcodeField("code", "Code")
        // The capture callback gets the field and page ids from its event. The test returns them
        // in the code, so it can see they were passed on.
        rule.form(document(code), onCapture = { "SCAN-${it.field.id}-${it.page.id}" })
        // The editable input is a descendant of the node tagged code-body, not that node itself.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("code-body"))).performTextInput("typed")
        rule.waitForIdle()
        assertEquals("typed", code.value)
        rule.onNodeWithContentDescription("Scan").performClick()
        rule.waitForIdle()
        assertEquals("SCAN-code-p1", code.value)
    }

    @Test
    fun theBlockFieldShowsItsTextAsThePositionStylesIt() {
        val block = BlockField("block", "Block", "Mind The Gap")
        // The position carries all the text styling. The overflow value is spelled as the position
        // takes it.
        val position = FieldPosition(
            "block", fontColor = "#ff0000", fontWeight = "BOLD", fontSize = 20, textTransform = "uppercase",
            textOverflow = "elipsis", textAlign = "center",
        )
        val short = BlockField("short", "Short", "Short colour")
        // "#fff" is a short three-digit hex colour. The field must still render with it.
        rule.form(document(block, short, pages = listOf(Page("p1", "Page", listOf(position, FieldPosition("short", fontColor = "#fff"))))))
        rule.onNodeWithText("Short colour").assertIsDisplayed()
        val layouts = mutableListOf<TextLayoutResult>()
        // The layout result is used to read the style actually applied. The uppercase transform
        // makes the text "MIND THE GAP".
        rule.onNodeWithText("MIND THE GAP").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val layout = layouts.single().layoutInput
        // Red, bold, 20.sp and centred come from the position, and the ellipsis overflow keeps the
        // text to one line.
        assertEquals(listOf(Color.Red, FontWeight.Bold, 20.sp, TextAlign.Center, 1), with(layout.style) { listOf(color, fontWeight, fontSize, textAlign, layout.maxLines) })
    }

    @Test
    fun theRichTextFieldShowsItsContent() {
        rule.form(document(RichTextField("about", "About", "Some content")))
        rule.onNodeWithText("Some content").assertIsDisplayed()
    }

    @Test
    fun theInfoIconTogglesTheTip() {
        val tipped = TextField("a", "A").apply { tip = Field.Tip(true, "Tip title", "Tip text") }
        // A tip whose first value is false shows no icon at all.
        val untipped = TextField("b", "B").apply { tip = Field.Tip(false, "Hidden tip", "Never shown") }
        rule.form(document(tipped, untipped))
        rule.onNodeWithContentDescription("Hidden tip").assertDoesNotExist()
        rule.onNodeWithContentDescription("Tip title").performClick()
        rule.onNodeWithText("Tip text").assertIsDisplayed()
        // A second click on the icon hides the tip text again.
        rule.onNodeWithContentDescription("Tip title").performClick()
        rule.onNodeWithText("Tip text").assertDoesNotExist()
    }
}
