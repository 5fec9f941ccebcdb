/*
 * Wraps a mutable chart Line and its Points, so each setter writes the object directly and then
 * calls changed. PointEditors made by point share the line's changed callback.
 */
package telriren.chart

import java.util.UUID
import telriren.fields.chart.Line
import telriren.fields.chart.Point

/** Edits a chart line and its points; [changed] is told of every edit. */
class LineEditor(val line: Line, private val changed: () -> Unit) {
    fun title(title: String) {
        line.title = title
        changed()
    }

    fun description(description: String) {
        line.description = description
        changed()
    }

    /** Adds a point at the origin. */
    fun add(): PointEditor {
        // A new point gets a random UUID id, an empty label and (0, 0); the returned editor wraps
        // that same Point object.
        val point = Point(UUID.randomUUID().toString(), "", 0.0, 0.0)
        line.points.add(point)
        changed()
        return point(point)
    }

    fun remove(pointId: String) {
        line.points.removeAll { it.id == pointId }
        changed()
    }

    fun point(point: Point) = PointEditor(point, changed)
}

class PointEditor(val point: Point, private val changed: () -> Unit) {
    fun label(label: String) {
        point.label = label
        changed()
    }

    fun x(x: Double) {
        point.x = x
        changed()
    }

    fun y(y: Double) {
        point.y = y
        changed()
    }
}
