/*
 * Tests the chart field through a Compose test rule. Each UI test builds a ChartField, shows it in
 * a one-page form with the form helper, and opens its dialog by clicking the field's tag. It then
 * asserts on the ChartField object itself, because the test expects edits made in the dialog to be
 * written straight into its lines and axes. Text inputs are found by the text they show at that
 * moment, so every edit must name the current text. One test reads pixels of the drawn plot, and
 * the last checks how mark values are formatted, with no UI.
 */
package telriren

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.fields.ChartField
import telriren.fields.chart.Axis
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.utils.chartColors

class ChartTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Two lines on 0..10 by 0..100 axes. Line a has two points and line b has one, so point and
     * line deletion can be told apart by id.
     */
    private fun chart() = ChartField(
        "chart", "Readings", Axis("Day", 0.0, 10.0), Axis("Level", 0.0, 100.0), mutableListOf(
            Line("a", "Morning", "Before work", listOf(Point("a1", "Mon", 1.0, 20.0), Point("a2", "Tue", 4.0, 60.0))),
            Line("b", "Evening", "After work", listOf(Point("b1", "Mon", 2.0, 80.0))),
        ),
    )

    /**
     * Matching on both the text and a set-text action picks the input that holds the text, not a
     * label that shows the same words.
     */
    private fun edit(text: String, to: String) = rule.onNode(hasText(text) and hasSetTextAction()).performTextReplacement(to)

    @Test
    fun theDialogEditsLinesAndReportsItsEvents() {
        val events = Events()
        val chart = chart()
        rule.form(document(chart), events)
        rule.onNodeWithTag("chart").performClick()
        edit("Morning", "Dawn")
        edit("After work", "Late")
        rule.onNodeWithTag("chart-line-add").performScrollTo().performClick()
        // Closing the dialog ends the edit session. That is what produces the final blur in the
        // event list.
        rule.onNodeWithContentDescription("chart-capture-close").performClick()
        rule.onNodeWithTag("chart-capture").assertDoesNotExist()
        assertEquals(listOf("Dawn", "Evening", "Line 3"), chart.lines.map { it.title })
        assertEquals("Late", chart.lines[1].description)
        // Only the event kind is kept. There is one change for the title, one for the description
        // and one for the added line, between a single focus and a single blur.
        assertEquals(listOf("focus", "change", "change", "change", "blur"), events.seen.map { it.substringBefore(" ") })
    }

    @Test
    fun theAxesEditorSetsLabelMinAndMax() {
        val chart = chart()
        rule.form(document(chart))
        rule.onNodeWithTag("chart").performClick()
        rule.onNodeWithText("Configure Axes").performClick()
        // The Y-axis editor must sit wholly above the X-axis editor.
        assertTrue(rule.onNodeWithText("Y-Axis").getUnclippedBoundsInRoot().bottom <= rule.onNodeWithText("X-Axis").getUnclippedBoundsInRoot().top)
        edit("Level", "Height")
        // The Y maximum is shown as the Double's text "100.0". Typing "50" stores 50.0.
        edit("100.0", "50")
        edit("Day", "Week")
        // The X maximum was not edited and stays 10.0.
        assertEquals(listOf("Week", "Height", 50.0, 10.0), listOf(chart.x.label, chart.y.label, chart.y.max, chart.x.max))
    }

    @Test
    fun pointsAreEditedAddedAndDeletedAndLinesDeleted() {
        val chart = chart()
        rule.form(document(chart))
        rule.onNodeWithTag("chart").performClick()
        edit("Tue", "Wed")
        edit("4.0", "5")
        // A card's delete icon follows its content: the first point's comes first.
        rule.onAllNodesWithContentDescription("Delete point")[0].performScrollTo().performClick()
        // The first "Add Point" button belongs to line a.
        rule.onAllNodesWithText("Add Point")[0].performScrollTo().performClick()
        val points = chart.lines[0].points
        // Point a1 is gone. The edited a2 now reads Wed at x 5.0, and the new point comes last
        // with an empty label and x 0.0.
        assertEquals(listOf("Wed" to 5.0, "" to 0.0), points.map { it.label to it.x })
        // Line a's card now holds two point icons, at indexes 0 and 1. Its own icon follows them
        // at index 2, so this click removes the whole line a and leaves only b.
        rule.onAllNodesWithContentDescription("Delete point")[2].performScrollTo().performClick()
        assertEquals(listOf("b"), chart.lines.map { it.id })
    }

    @Test
    fun readonlyChartsOfferNoAddOrDelete() {
        // In readonly mode the dialog still opens, as the capture node shows, but every add and
        // delete control is absent.
        rule.form(document(chart()), mode = Mode.readonly)
        rule.onNodeWithTag("chart").performClick()
        rule.onNodeWithTag("chart-capture").assertExists()
        rule.onNodeWithTag("chart-line-add").assertDoesNotExist()
        rule.onNodeWithText("Add Point").assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Delete point").assertCountEquals(0)
    }

    @Test
    fun aPointAtTheAxesMaximaIsDrawnAtThePlotsTopRightCorner() {
        // The single point sits exactly at both axis maxima, (10, 10) on axes of 0..10.
        val chart = ChartField("c", "C", Axis("x", 0.0, 10.0), Axis("y", 0.0, 10.0), mutableListOf(Line("l", "L", points = listOf(Point("p", "", 10.0, 10.0)))))
        rule.form(document(chart))
        rule.onNodeWithTag("c").performClick()
        val image = rule.onNodeWithTag("c-capture-chart").captureToImage().toPixelMap()
        // This collects every pixel drawn in the first chart colour, which is the colour of the
        // only line.
        val drawn = (0 until image.width).flatMap { x -> (0 until image.height).map { y -> x to y } }.filter { (x, y) -> image[x, y] == chartColors[0] }
        assertTrue(drawn.isNotEmpty())
        // Allowing 10 px for the marker and stroke, the point must reach the right edge. It must
        // also reach the top edge, because y grows downward in the image.
        assertTrue(drawn.maxOf { it.first } >= image.width - 10)
        assertTrue(drawn.minOf { it.second } <= 10)
    }

    @Test
    fun markValuesShowRoundedToTwoPlaces() {
        // Values round to at most two places and trailing zeros are dropped. So 2.0 gives "2",
        // 99.999 gives "100", 3.14159 gives "3.14", and 0.125 gives "0.12", not "0.13".
        assertEquals(listOf("0.12", "3.14", "2", "10.05", "-0.5", "100"), listOf(0.125, 3.14159, 2.0, 10.05, -0.5, 99.999).map { it.stringify() })
    }
}
