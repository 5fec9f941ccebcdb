/*
 * Tests a table field's editor in two ways: through the rendered form, and by calling the editor's
 * rows and columns objects directly. The table helper builds a fixture with one column of each
 * type plus an UnknownColumn. The open helper puts the table on a one-page document, renders the
 * form, opens the large view from the preview and hands back the editor. Each test then clicks or
 * types and checks field.value, the row list the editor changes, or the editor's state. The last
 * five tests build a TableFieldEditor with no UI at all.
 */
package telriren

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.fields.TableField
import telriren.fields.table.Column
import telriren.fields.table.Row
import telriren.fields.table.UnknownColumn
import telriren.table.Selection
import telriren.utils.Attachment
import telriren.utils.Option2

class TableTest {
    /**
     * JUnit 4 finds rules through getters, so the annotation targets the getter; every test
     * renders through this rule.
     */
    @get:Rule
    val rule = createComposeRule()

    // The ids run against the values, so an order by value is not one by id.
    private val sizes = listOf(Option2("a", "Small"), Option2("b", "Medium"), Option2("c", "Large"))

    /**
     * rows counts all rows. The range 4..rows is empty at the default of 3, so only r1 to r3
     * exist. rows = 7 adds r4 to r7, each holding only "Part N". r2 has no serial and r3 has no
     * tags, so filters on those columns can leave rows out.
     */
    private fun table(rows: Int = 3) = TableField(
        "parts", "Parts", listOf(
            Column("part", "Part", Field.Type.text, required = true),
            Column("count", "Count", Field.Type.number),
            Column("made", "Made", Field.Type.date),
            Column("size", "Size", Field.Type.dropdown, sizes),
            Column("tags", "Tags", Field.Type.multiSelect, sizes),
            Column("serial", "Serial", Field.Type.barcode),
            Column("photo", "Photo", Field.Type.image),
            UnknownColumn("extra", "Extra"),
        ),
        listOf(
            Row("r1", mutableMapOf("part" to "Bolt", "count" to 12.0, "size" to "a", "tags" to listOf("a"), "serial" to "B-1")),
            Row("r2", mutableMapOf("part" to "Nut", "count" to 30.0, "size" to "b", "tags" to listOf("a", "b"))),
            Row("r3", mutableMapOf("part" to "washer", "count" to 7.0, "size" to "c", "serial" to "W-3")),
        ) + (4..rows).map { Row("r$it", mutableMapOf("part" to "Part $it")) },
    )

    /**
     * Ids in the table's current order, used to check where rows end up after moves and inserts.
     */
    private fun TableField.ids() = value.map { it.id }

    /** Opens the large view of [field] in a form; its editor follows. */
    private fun open(
        field: TableField = table(),
        position: FieldPosition = FieldPosition("parts"),
        mode: Mode = Mode.fill,
        showUnsupportedColumns: Boolean = true,
        onUpload: (suspend (FieldEvent) -> List<String>)? = null,
        onCapture: (suspend (FieldEvent) -> String)? = null,
    ): TableFieldEditor {
        val document = document(field, pages = listOf(Page("p1", "Page", listOf(position))))
        rule.form(document, mode = mode, showUnsupportedColumns = showUnsupportedColumns, onUpload = onUpload, onCapture = onCapture)
        // The large view opens only after the preview is clicked, and assertions on "New Row"
        // depend on that view being open.
        rule.onNodeWithTag("parts-preview").performClick()
        // The cast and single() fail unless page p1 yields exactly one editor and it is a
        // TableFieldEditor.
        return document.fields.from("p1").single() as TableFieldEditor
    }

    /**
     * Menu labels carry the selection count, as in "Delete 1 Row", so callers pass the full text.
     */
    private fun more(action: String) {
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText(action).performClick()
    }

    /**
     * Index 0 is the header toggle: clicking it turns Selection.None into Selection.All. Higher
     * indexes are rows, so selectRow(2) opens r2's form. Scrolling first reaches rows that are off
     * screen.
     */
    private fun selectRow(number: Int) = rule.onAllNodes(isToggleable())[number].performScrollTo().performClick()

    /**
     * The unmerged tree lets the inner text field be found by its own tag or by the tag of a
     * container around it.
     */
    private fun cell(tag: String) = rule.onNode(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))), useUnmergedTree = true)

    private val dropdowns = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.DropdownList)

    @Test
    fun thePreviewShowsTheFirstRowsAndOpensTheTabularView() {
        rule.form(document(table(rows = 7)))
        rule.onNodeWithTag("parts-preview").assertIsDisplayed()
        // Part 5 is the fifth row and Part 6 the sixth, so the preview shows the first five rows
        // only.
        rule.onNode(hasText("Part 5", substring = true)).assertExists()
        rule.onNode(hasText("Part 6", substring = true)).assertDoesNotExist()
        rule.onNodeWithTag("parts-preview").performClick()
        rule.onNodeWithText("New Row").assertIsDisplayed()
        rule.onNodeWithTag("parts-large-close").performClick()
        rule.onNodeWithText("New Row").assertDoesNotExist()
    }

    @Test
    fun theInputGroupViewLeavesOutHiddenAndUnsupportedColumns() {
        open(position = FieldPosition("parts", displayType = "inputGroup", columns = listOf(FieldPosition.Column("count", hidden = true))), showUnsupportedColumns = false)
        // Header texts are the column name, a space and a marker. The marker shows "*" once the
        // required part cell is emptied in the row-form test.
        rule.onNodeWithText("Part ").assertIsDisplayed()
        rule.onNodeWithText("New Row").assertDoesNotExist()
        rule.onNodeWithText("Count ").assertDoesNotExist()
        rule.onNodeWithText("Extra !").assertDoesNotExist()
    }

    @Test
    fun rowsAreAddedSelectedDuplicatedMovedInsertedAndDeleted() {
        val field = table()
        val editor = open(field)
        // The new row is numbered 4, which is why "4" is on screen.
        rule.onNodeWithText("New Row").performClick()
        assertEquals(4, field.value.size)
        rule.onNodeWithText("4").assertExists()
        selectRow(4)
        selectRow(1)
        // The copy goes right after r1 and gets a new id, giving r1, copy, r2, r3 and the new row.
        more("Duplicate 1 Row")
        val copy = field.ids()[1]
        assertEquals(listOf("r1", copy, "r2", "r3"), field.ids().take(4))
        assertEquals("Bolt", field.value[1].cells["part"])
        // r1 stays selected after duplicating, so it moves below its copy.
        more("Move Down")
        assertEquals(listOf(copy, "r1"), field.ids().take(2))
        // A blank row goes below r1: copy, r1, new, r2, r3, new, six rows in all. Deleting one
        // leaves five and clears the selection.
        more("Insert below")
        assertEquals(listOf("r1", "r2"), listOf(field.ids()[1], field.ids()[3]))
        more("Delete 1 Row")
        assertEquals(5, field.value.size)
        assertEquals(Selection.None, editor.rows.selection())
        rule.onAllNodes(isToggleable())[0].performClick()
        assertEquals(Selection.All, editor.rows.selection())
        more("Delete ${field.value.size} Rows")
        assertEquals(emptyList<String>(), field.ids())
    }

    @Test
    fun columnFiltersNarrowAndSortTheRows() {
        val editor = open(onCapture = { "W-3" })
        fun shown() = editor.rows.state.value.let { it.filtered ?: it.haystack }.map { it.row.id }
        rule.onNodeWithText("Part ").performClick()
        // "OL" matches "Bolt" only, so matching ignores case.
        rule.onNode(hasSetTextAction() and hasText("Search")).performTextInput("OL")
        assertEquals(listOf("r1"), shown())
        // Cancel removes the filter, and shown() falls back to the full haystack.
        rule.onNodeWithContentDescription("Cancel").performClick()
        assertNull(editor.rows.state.value.filtered)
        rule.onNodeWithText("Count ").performClick()
        rule.onNode(hasSetTextAction() and hasText("Search")).performTextInput("30")
        assertEquals(listOf("r2"), shown())
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.onNodeWithText("Size ").performClick()
        // Clicking the sort control gives r3, r2, r1, which is Large, Medium, Small. The next
        // click gives r1, r2, r3. Ids a, b, c run against these labels, so each order tells a sort
        // by label from a sort by id.
        rule.onNodeWithContentDescription("Sort None").performClick()
        assertEquals(listOf("r3", "r2", "r1"), shown())
        rule.onNodeWithContentDescription("Sort Ascending").performClick()
        assertEquals(listOf("r1", "r2", "r3"), shown())
        rule.onNodeWithText("Serial ").performSemanticsAction(SemanticsActions.OnClick)
        // The scan button takes "W-3" from onCapture as the serial filter, which leaves only r3.
        rule.onAllNodesWithContentDescription("Scan")[0].performClick()
        assertEquals(listOf("r3"), shown())
        selectRow(1)
        rule.onNodeWithText("More").performClick()
        // With only the filtered row shown, the menu offers Insert below but no Move Up.
        rule.onNodeWithText("Insert below").assertExists()
        rule.onNodeWithText("Move Up").assertDoesNotExist()
    }

    @Test
    fun aChoiceFilterMatchesThePickedOption() {
        val editor = open()
        rule.onNodeWithText("Tags ").performScrollTo().performClick()
        // The first dropdown on screen is the tags filter picker. Choosing Medium (id b) keeps r2,
        // the only row whose tags hold "b".
        rule.onAllNodes(dropdowns)[0].performClick()
        rule.onNodeWithContentDescription("Medium").performClick()
        assertEquals(listOf("r2"), editor.rows.state.value.filtered!!.map { it.row.id })
    }

    @Test
    fun theRowFormEditsTheSelectedRow() {
        val field = table()
        val editor = open(field)
        selectRow(2)
        more("Edit 1 Row")
        rule.onNodeWithTag("r2-form").assertExists()
        // Emptying the required part field and saving still writes "" into the cell, and the form
        // state goes back to null.
        rule.onNode(hasSetTextAction() and hasText("Nut") and hasAnyAncestor(hasTestTag("r2-form"))).performTextReplacement("")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithTag("r2-form").assertDoesNotExist()
        assertEquals("", field.value[1].cells["part"])
        rule.onNodeWithText("Part *").assertExists()
        assertNull(editor.state.value.form)
    }

    @Test
    fun cellsAreEditedInPlace() {
        val field = table()
        open(field, onUpload = { listOf("file:///tmp/a.png") }, onCapture = { "SCANNED" })
        val r1 = field.value[0].cells
        cell("r1-part-body").performTextReplacement("Screw")
        cell("r1-count-body").performTextReplacement("15")
        cell("r1-serial-body").performTextReplacement("S-1")
        // With no filter open, the first dropdown is r1's size cell, and "Large" stores id "c".
        rule.onAllNodes(dropdowns)[0].performClick()
        rule.onNodeWithContentDescription("Large").performClick()
        // r2's tags cell reads "Small +1" for [a, b]. Toggling options 0 (Small, on) and 2 (Large,
        // off) leaves [b, c].
        rule.onNodeWithText("Small +1").performClick()
        val options = rule.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("r2-tags-body")))
        options[0].performClick()
        options[2].performClick()
        rule.onNodeWithText("Done").performClick()
        // Clicking the photo label calls onUpload. Its URL is stored as an Attachment list.
        rule.onNodeWithTag("r1-photo-preview-label").performClick()
        rule.onNodeWithTag("r1-made-body-output").performClick()
        val today = LocalDate.now(ZoneOffset.UTC)
        // Picks the first clickable node whose text holds ", <year>". The check below expects that
        // to be the first day of the month.
        rule.onAllNodes(hasClickAction() and hasText(", ${today.year}", substring = true))[0].performClick()
        rule.onNodeWithTag("r1-made-input-submit").performClick()
        rule.onNodeWithTag("r1-made-input-submit").performClick()
        // This holds only if the cell stores seconds since the epoch within that UTC day. For
        // example, day 19,000 allows values from 1,641,600,000 to 1,641,686,399.
        assertEquals(today.withDayOfMonth(1).toEpochDay(), r1["made"] as Long / 86_400)
        assertEquals(listOf("Screw", 15.0, "S-1", "c", listOf(Attachment("file:///tmp/a.png"))), listOf("part", "count", "serial", "size", "photo").map { r1[it] })
        assertEquals(listOf("b", "c"), field.value[1].cells["tags"])
    }

    @Test
    fun numberCellsKeepATrailingPointAndClear() {
        val field = table()
        open(field)
        cell("r1-count-body").performTextReplacement("1.")
        // The text "1." is kept as typed, so adding "5" gives "1.5" and stores 1.5.
        cell("r1-count-body").performTextInput("5")
        assertEquals(1.5, field.value[0].cells["count"])
        // Clearing the text stores null and leaves the field empty; it does not write 0.
        cell("r1-count-body").performTextReplacement("")
        cell("r1-count-body").assertTextEquals("")
        assertNull(field.value[0].cells["count"])
    }

    @Test
    fun readonlyTablesOfferNoNewRow() {
        open(mode = Mode.readonly, onCapture = { "SCANNED" })
        rule.onNodeWithText("Part ").assertIsDisplayed()
        rule.onNodeWithText("New Row").assertDoesNotExist()
        // In readonly mode the scan buttons still show but are disabled.
        rule.onAllNodesWithContentDescription("Scan")[0].assertIsNotEnabled()
    }

    @Test
    fun rowMovesStopAtTheEnds() {
        val field = table()
        val rows = TableFieldEditor(field).rows
        // r1 is already first, so moving it up changes nothing. bottom then gives r2, r3, r1, and
        // down on the last row is again ignored.
        rows.move.up("r1")
        rows.move.bottom("r1")
        rows.move.down("r1")
        // top moves r3 to the front: r3, r2, r1.
        rows.move.top("r3")
        assertEquals(listOf("r3", "r2", "r1"), field.ids())
    }

    @Test
    fun selectionIsNoneSomeOrAll() {
        val rows = TableFieldEditor(table()).rows
        val (first, second, third) = rows.state.value.haystack
        assertEquals(Selection.None, rows.selection())
        rows.select(first)
        rows.select(third)
        assertEquals(Selection.Some, rows.selection())
        rows.select(second)
        assertEquals(Selection.All, rows.selection())
        rows.unselect(first)
        // Each selected row, r2 and r3, gets its copy right after it. Copies are told apart by ids
        // that do not start with "r".
        rows.duplicate()
        assertEquals(listOf("r1", "r2", "copy", "r3", "copy"), rows.state.value.haystack.map { if (it.row.id.startsWith("r")) it.row.id else "copy" })
    }

    @Test
    fun anEmptyRequiredCellMakesItsColumnInvalidUntilFilledOrDeleted() {
        val editor = TableFieldEditor(table())
        val part = editor.field.columns[0]
        val rows = editor.rows
        // Setting "" on the required column makes it Invalid, and "Pin" makes it Valid again.
        rows.state.value.haystack[0].col("part")!!.set("")
        assertEquals(Invalid, editor.columns.state.value.validity(part))
        rows.state.value.haystack[0].col("part")!!.set("Pin")
        assertEquals(Valid, editor.columns.state.value.validity(part))
        rows.append()
        // The appended row's empty part makes the column Invalid once validate runs on it.
        // Deleting the row makes the column Valid again.
        rows.state.value.haystack.last().col("part")!!.validate()
        assertEquals(Invalid, editor.columns.state.value.validity(part))
        rows.select(rows.state.value.haystack.last())
        rows.delete()
        assertEquals(Valid, editor.columns.state.value.validity(part))
        // An id with no column gives null, not an error.
        assertNull(rows.state.value.haystack[0].col("nothing"))
    }

    @Test
    fun filtersMatchTheirKindOfCellAndClearing() {
        val editor = TableFieldEditor(table())
        val columns = editor.columns
        fun shown() = editor.rows.state.value.filtered?.map { it.row.id }
        columns.select(editor.field.columns[0])
        // An empty filter text leaves filtered null, the same as having no filter.
        columns.filter("")
        assertNull(shown())
        // "er" matches "washer" but not "Bolt" or "Nut".
        columns.filter("er")
        assertEquals(listOf("r3"), shown())
        columns.select(editor.field.columns[3])
        columns.filter(sizes[2])
        assertEquals(listOf("r3"), shown())
        // Filters on different columns combine, while a new value replaces the old one on the same
        // column. r1 is size a but fails "er", so nothing is left.
        columns.filter(sizes[0])
        assertEquals(emptyList<String>(), shown())
        assertEquals(true, columns.areFiltersApplied())
        columns.clearFilter()
        columns.select(editor.field.columns[0])
        // filtered goes back to null only after both the size filter and the part filter are
        // cleared.
        columns.clearFilter()
        assertNull(shown())
        // Selecting the date column leaves current null; the date column is not taken as the
        // filter target.
        columns.select(editor.field.columns[2])
        assertNull(columns.state.value.current)
    }
}
