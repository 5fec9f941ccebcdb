/*
 * Tests date fields and date table cells, along with the pattern helpers they format with. UI
 * tests open the picker by its calendar icon and pick a day by its full label. They then press
 * submit once for the date step and once more for the time step before reading the stored epoch
 * value. Zone tests swap the JVM default zone through inZone, so the shown text is local while the
 * stored moment must stay the same. Table cells store seconds where DateField stores milliseconds,
 * so their expected values are divided by 1000.
 */
package telriren

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import krono.PureDateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.fields.DateField
import telriren.fields.Field
import telriren.fields.TableField
import telriren.fields.table.Column
import telriren.fields.table.Row
import telriren.editors.TableFieldEditor
import telriren.table.DateCellEditor
import telriren.utils.format
import telriren.utils.replaceHolders
import telriren.utils.requiresDate
import telriren.utils.requiresTime

class DateTimeTest {
    @get:Rule
    val rule = createComposeRule()

    private val march5 = 1709634600000L // 2024-03-05 10:30 UTC
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    private val lateInTokyo = march5 + 9_000_000L // 2024-03-05 22:00 in Tokyo, 13:00 UTC

    /** Runs [block] with the system time zone of a user in [zone]. */
    private fun inZone(zone: String, block: () -> Unit) {
        val default = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone))
        // The old default zone is put back in finally, even if an assertion throws, so that later
        // tests in the same JVM run in their usual zone.
        try { block() } finally { java.util.TimeZone.setDefault(default) }
    }

    @Test
    fun pickingADateThenATimeStoresAndShowsIt() {
        val events = Events()
        val due = DateField("due", "Due", march5, "MM/DD/YYYY hh:mm a")
        rule.form(document(due), events)
        rule.onNodeWithContentDescription("calendar").performClick()
        // Days in the picker are found by their full label. Picking March 8 moves the date three
        // days on from the stored March 5.
        rule.onNodeWithText("Friday, March 8, 2024").performClick()
        rule.onNodeWithTag("due-input-submit").performClick()
        // The first submit ends the date step and leads to the time step. Only the second submit
        // stores the value.
        rule.onNodeWithTag("due-input-time").assertExists()
        rule.onNodeWithTag("due-input-submit").performClick()
        // The time of day is kept from the stored value, so the result is exactly three days later
        // at 10:30.
        assertEquals(march5 + 3 * day, due.value)
        rule.onNodeWithTag("due-body-output").assertTextEquals("03/08/2024 10:30 AM")
        // Exactly one change is reported, between focus and blur.
        assertEquals(listOf("focus due@p1", "change due@p1", "blur due@p1"), events.seen)
    }

    @Test
    fun cancelRestoresTheStoredValue() {
        val events = Events()
        val due = DateField("due", "Due", march5)
        rule.form(document(due), events)
        rule.onNodeWithContentDescription("calendar").performClick()
        rule.onNodeWithText("Friday, March 8, 2024").performClick()
        // The output already shows the picked day before submit. Cancel must bring back the stored
        // one.
        rule.onNodeWithTag("due-body-output").assertTextEquals("2024-03-08 10:30")
        rule.onNodeWithTag("due-input-cancel").performClick()
        rule.onNodeWithTag("due-body-output").assertTextEquals("2024-03-05 10:30")
        assertEquals(march5, due.value)
        // Cancel reports no change, only focus and blur.
        assertEquals(listOf("focus due@p1", "blur due@p1"), events.seen)
    }

    @Test
    fun submittingInAnotherZoneKeepsTheStoredMoment() = inZone("Asia/Tokyo") {
        val due = DateField("due", "Due", lateInTokyo)
        val empty = DateField("empty", "Empty")
        rule.form(document(due, empty))
        // 13:00 UTC is shown as 22:00 local time in Tokyo.
        rule.onNodeWithTag("due-body-output").assertTextEquals("2024-03-05 22:00")
        rule.onAllNodesWithContentDescription("calendar")[0].performClick()
        rule.onNodeWithTag("due-input-submit").performClick()
        rule.onNodeWithTag("due-input-submit").performClick()
        // Passing through both steps unchanged must store the same moment, even though in Tokyo it
        // falls on a different hour than in UTC.
        assertEquals(lateInTokyo, due.value)
        // A first value, picked at midnight, shows the same after a later Cancel.
        rule.onAllNodesWithContentDescription("calendar")[1].performClick()
        // This clicks the first clickable node whose label contains ", <current year>". That is a
        // day of the month the empty picker opens on.
        rule.onAllNodes(hasClickAction() and hasText(", ${LocalDate.now().year}", substring = true))[0].performClick()
        rule.onNodeWithTag("empty-input-submit").performClick()
        rule.onNodeWithTag("empty-input-submit").performClick()
        // The shown text depends on today's date. So it is read from the editable-text semantics
        // and compared with itself after Cancel.
        val shown = rule.onNodeWithTag("empty-body-output").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        rule.onAllNodesWithContentDescription("calendar")[1].performClick()
        rule.onNodeWithTag("empty-input-cancel").performClick()
        rule.onNodeWithTag("empty-body-output").assertTextEquals(shown)
    }

    @Test
    fun aDateCellInAnotherZoneShowsAndKeepsItsStoredMoment() = inZone("Asia/Tokyo") {
        // The cell holds seconds: lateInTokyo / 1000.
        val row = Row("r", mutableMapOf("made" to lateInTokyo / 1000))
        rule.form(document(TableField("t", "T", listOf(Column("made", "Made", Field.Type.date)), listOf(row))))
        rule.onNodeWithTag("t-preview").performClick()
        // The tag joins the row id and the column id. The cell shows the same local 22:00 as a
        // DateField would.
        rule.onNodeWithTag("r-made-body-output").assertTextEquals("2024-03-05 22:00").performClick()
        rule.onNodeWithTag("r-made-input-submit").performClick()
        rule.onNodeWithTag("r-made-input-submit").performClick()
        assertEquals(lateInTokyo / 1000, row.cells["made"])
    }

    @Test
    fun readonlyDateFieldsOpenNoDialog() {
        rule.form(document(DateField("due", "Due", march5)), mode = Mode.readonly)
        rule.onNodeWithContentDescription("calendar").performClick()
        rule.onNodeWithTag("due-input-date").assertDoesNotExist()
    }

    @Test
    fun aDateOnlyFormatOfThePageStoresAtTheDateStep() {
        val due = DateField("due", "Due", march5, "hh:mm")
        // The page position's format overrides the field's own "hh:mm". Because that format is
        // date-only, the picker finishes at the date step.
        rule.form(document(due, pages = listOf(Page("p1", "Page", listOf(FieldPosition("due", format = "DD.MM.YYYY"))))))
        rule.onNodeWithContentDescription("calendar").performClick()
        rule.onNodeWithText("Friday, March 8, 2024").performClick()
        rule.onNodeWithTag("due-input-submit").performClick()
        // The expected value is 2024-03-08 00:00 UTC. It is march5 minus the 10.5 hours of its
        // 10:30 time, plus three days.
        assertEquals(march5 - 10.5.times(3_600_000).toLong() + 3 * day, due.value)
        rule.onNodeWithTag("due-body-output").assertTextEquals("08.03.2024")
    }

    @Test
    fun aTimeOnlyFormatOpensOnTheTimeStep() {
        val due = DateField("due", "Due", null, "hh:mm a")
        rule.form(document(due))
        rule.onNodeWithContentDescription("calendar").performClick()
        // A time-only format skips the date step altogether.
        rule.onNodeWithTag("due-input-date").assertDoesNotExist()
        rule.onNodeWithTag("due-input-submit").performClick()
        // Submitting the time step of an empty field stores 0L, shown as 12:00 AM.
        assertEquals(0L, due.value)
        rule.onNodeWithTag("due-body-output").assertTextEquals("12:00 AM")
    }

    @Test
    fun theDateInputFieldReportsThePickedTime() {
        val table = TableFieldEditor(TableField("t", "T", listOf(Column("made", "Made", Field.Type.date)), listOf(Row("r", mutableMapOf("made" to march5 / 1000)))))
        // This takes the DateCellEditor of the single row's "made" column from the table editor's
        // row state.
        val cell = table.rows.state.value.haystack.single().col("made") as DateCellEditor
        val changes = mutableListOf<Long?>()
        val signals = mutableListOf<String>()
        rule.setContent {
            // DateInputField is shown alone, with its own onChange and onSignal callbacks in place
            // of a Form. Signals are recorded by class name.
            DateInputField(cell, mode = Mode.fill, onChange = { changes += it }, onSignal = { signals += it::class.simpleName!! })
        }
        // The output tag joins the row id and the column id.
        rule.onNodeWithTag("r-made-body-output").assertTextEquals("2024-03-05 00:00")
        rule.onNodeWithTag("r-made-body-output").performClick()
        rule.onNodeWithTag("r-made-input-submit").performClick()
        rule.onNodeWithTag("r-made-input-submit").performClick()
        // The change carries seconds: march5 / 1000, which is 1709634600.
        assertEquals(listOf(march5 / 1000), changes)
        assertEquals(listOf("Focus", "Change", "Blur"), signals)
        rule.onNodeWithTag("r-made-body-output").assertTextEquals("2024-03-05 10:30")
    }

    @Test
    fun formatsFollowTheirPatterns() {
        // Each token is wrapped in braces, and the "a" marker becomes {ampm}.
        assertEquals("{MM}/{DD}/{YYYY} {hh}:{mm} {ampm}", "MM/DD/YYYY hh:mm a".replaceHolders())
        // A pattern needs a date when it holds a date token such as {DD} or {MM}. It needs a time
        // when it holds {hh} or {mm}.
        assertEquals(listOf(true, false, false, true), listOf("{DD}.{MM}".requiresDate(), "{hh}:{mm}".requiresDate(), "{YYYY}".requiresTime(), "{mm}".requiresTime()))
        val twelve = PureDateTimeFormatter("{hh}:{mm} {ampm}")
        // With {ampm}, hour 0 shows as 12 AM, hour 12 as 12 PM, and hour 13 as 01 PM.
        assertEquals(listOf("12:05 AM", "12:00 PM", "01:30 PM"), listOf(0 to 5, 12 to 0, 13 to 30).map { (h, m) -> twelve.formatDateTime(2024, 1, 1, h, m, 0) })
        // Without {ampm}, {hh} keeps the 24-hour value 13.
        assertEquals("2024-03-05 13:30", PureDateTimeFormatter("{YYYY}-{MM}-{DD} {hh}:{mm}").formatDateTime(2024, 3, 5, 13, 30, 0))
        // A null date makes a date pattern give "". A time-only pattern still formats the given
        // hour and minute, 9 and 15.
        assertEquals(listOf("", "09:15", "05.03.2024"), listOf("{DD}.{MM}.{YYYY}".format(null, 9, 15), "{hh}:{mm}".format(null, 9, 15), "{DD}.{MM}.{YYYY}".format(march5, 9, 15)))
    }
}
