package telriren.fields.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Chart values are snapshot state, so the chart preview redraws when any of them is edited.

class Axis(label: String, min: Double, max: Double) {
    var label by mutableStateOf(label)
    var min by mutableStateOf(min)
    var max by mutableStateOf(max)
}

class Line(val id: String, title: String, description: String = "", points: List<Point> = emptyList()) {
    var title by mutableStateOf(title)
    var description by mutableStateOf(description)
    val points = mutableStateListOf(*points.toTypedArray())
}

class Point(val id: String, label: String, x: Double, y: Double) {
    var label by mutableStateOf(label)
    var x by mutableStateOf(x)
    var y by mutableStateOf(y)
}
