/*
 * Tests choice fields: a MultiSelectField drawn as checkboxes or radios, and a DropdownField. A
 * shared option list includes a deleted option, so each test can also check that it never appears.
 * UI tests click options by content description and read selection state back from descriptions
 * such as "selected Green checkbox". Events are then filtered to change entries. The last test
 * calls MultiSelectFieldEditor directly, with no UI, to pin the selection rules.
 */
package telriren

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.MultiSelectFieldEditor
import telriren.fields.DropdownField
import telriren.fields.MultiSelectField
import telriren.utils.Option

class ChoiceTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Gray is marked deleted, so no test expects it shown, clicked or listed.
     */
    private val colors = listOf(Option("red", "Red"), Option("green", "Green"), Option("blue", "Blue"), Option("gray", "Gray", deleted = true))

    @Test
    fun checkboxesToggleTheirOptions() {
        val events = Events()
        // A multi-select starts with red selected, so the first clicks add green and then take red
        // away.
        val field = MultiSelectField("c", "Colours", colors, multi = true, value = listOf("red"))
        rule.form(document(field), events)
        // The description carries the selection state and the control kind.
        rule.onNodeWithContentDescription("unselected Green checkbox").assertExists()
        rule.onNodeWithText("Gray").assertDoesNotExist()
        rule.onNodeWithContentDescription("Green").performClick()
        rule.onNodeWithContentDescription("Red").performClick()
        assertEquals(listOf("green"), field.value)
        rule.onNodeWithContentDescription("selected Green checkbox").assertExists()
        // Each toggle reports its own change, with field id c on page p1.
        assertEquals(listOf("change c@p1", "change c@p1"), events.seen.filter { it.startsWith("change") })
    }

    @Test
    fun aRadioPickReplacesThePreviousOne() {
        val field = MultiSelectField("c", "Colour", colors, multi = false)
        rule.form(document(field))
        rule.onNodeWithContentDescription("Red").performClick()
        // With multi off, picking Blue replaces Red instead of adding to it.
        rule.onNodeWithContentDescription("Blue").performClick()
        assertEquals(listOf("blue"), field.value)
        rule.onNodeWithContentDescription("unselected Red radio").assertExists()
        rule.onNodeWithContentDescription("selected Blue radio").assertExists()
    }

    @Test
    fun readonlyModeAndDisabledChoicesIgnoreClicks() {
        val events = Events()
        // The select is disabled itself, and the whole form is readonly too.
        val select = MultiSelectField("c", "Colours", colors).apply { disabled = true }
        val drop = DropdownField("d", "Shade", colors)
        rule.form(document(select, drop), events, mode = Mode.readonly)
        rule.onNodeWithContentDescription("Red").performClick()
        rule.onNodeWithTag("d-body").performClick()
        // The dropdown menu must not open. The only "Blue" node left is the select's own option.
        rule.onAllNodesWithText("Blue").assertCountEquals(1)
        // Neither field changed: the select keeps an empty list and the dropdown keeps null.
        assertEquals(listOf(emptyList<String>(), null), listOf(select.value, drop.value))
        assertEquals(emptyList<String>(), events.seen.filter { it.startsWith("change") })
    }

    @Test
    fun aDropdownPickIsStoredAndShown() {
        val events = Events()
        val drop = DropdownField("d", "Shade", colors)
        rule.form(document(drop), events)
        rule.onNodeWithTag("d-body").performClick()
        // The open menu leaves out the deleted Gray option.
        rule.onNodeWithText("Gray").assertDoesNotExist()
        rule.onNodeWithText("Blue").performClick()
        assertEquals("blue", drop.value)
        rule.onNodeWithText("Blue").assertIsDisplayed()
        // A dropdown pick reports only a change, with no focus or blur.
        assertEquals(listOf("change d@p1"), events.seen)
    }

    @Test
    fun selectionRulesOfTheEditor() {
        // The editor is used directly here, without any UI, to check select and unselect on their
        // own.
        val multi = MultiSelectFieldEditor(MultiSelectField("m", "M", colors, multi = true))
        multi.select(colors[2])
        multi.select(colors[0])
        multi.unselect(colors[2])
        multi.select(colors[1])
        // Blue was selected and then unselected, so only Red and Green remain.
        assertEquals(listOf("Red", "Green"), multi.selected().map { it.value })
        val single = MultiSelectFieldEditor(MultiSelectField("s", "S", colors, multi = false))
        single.select(colors[0])
        single.select(colors[1])
        // In single mode each select replaces the stored id.
        assertEquals(listOf("green"), single.field.value)
    }
}
