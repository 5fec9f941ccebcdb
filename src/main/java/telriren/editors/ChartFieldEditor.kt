/*
 * Chart editing: ChartFieldEditor builds a LinesEditor and one AxisEditor per axis. Each writes
 * into the ChartField and then reports through onChange. LinesEditor keeps a Live list of
 * LineEditors alongside field.lines and updates both in add and remove.
 */
package telriren.editors

import cinematic.Live
import cinematic.MutableLive
import java.util.UUID
import telriren.chart.LineEditor
import telriren.fields.ChartField
import telriren.fields.chart.Axis
import telriren.fields.chart.Line

/** Edits a chart's lines and axes; [onChange] is told of every edit. */
class ChartFieldEditor(override val field: ChartField) : FieldEditor(field) {
    var onChange: () -> Unit = {}
    /**
     * The lambdas read onChange when they are called, so a listener assigned after construction
     * still receives edits from lines and axes.
     */
    val lines = LinesEditor(field) { onChange() }
    val axes = AxesEditor(AxisEditor(field.x) { onChange() }, AxisEditor(field.y) { onChange() })
}

class LinesEditor(private val field: ChartField, private val changed: () -> Unit) {
    private val lines = MutableLive(field.lines.map { LineEditor(it, changed) })
    val current: Live<List<LineEditor>> = lines

    fun add(title: String) {
        val line = Line(UUID.randomUUID().toString(), title)
        field.lines.add(line)
        // A new list is assigned rather than the old one being changed, so the Live value itself
        // changes.
        lines.value = lines.value + LineEditor(line, changed)
        changed()
    }

    fun remove(id: String) {
        field.lines.removeAll { it.id == id }
        lines.value = lines.value.filter { it.line.id != id }
        changed()
    }
}

class AxesEditor(val xAxis: AxisEditor, val yAxis: AxisEditor)

class AxisEditor(private val axis: Axis, private val changed: () -> Unit) {
    /**
     * These read the axis on every access, so values set by update, setMin and setMax show through
     * without stored copies.
     */
    val label: Live<String> = live { axis.label }
    val min: Live<Double> = live { axis.min }
    val max: Live<Double> = live { axis.max }

    fun update(label: String) {
        axis.label = label
        changed()
    }

    fun setMin(value: Double) {
        axis.min = value
        changed()
    }

    fun setMax(value: Double) {
        axis.max = value
        changed()
    }
}
