package telriren

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.math.rint

@Composable
private fun Deletable(
    readonly: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .padding(4.dp)
                .border(
                    width = 2.dp,
                    color = LocalContentColor.current.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        ) {
            content()
        }
        // Readonly fields get no delete control at all.
        if (!readonly) {
            // Declared after the Column so it draws on top of the bordered content, sitting over
            // the TopEnd corner.
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Delete point",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
                    .clickable { onDelete() }
                    .padding(2.dp),
                tint = LocalContentColor.current
            )
        }
    }
}

/**
 * Rounds to two decimals with rint, so exact halves go to the even neighbour: 0.125 gives 12.5,
 * then 12, then "0.12"; 3.14159 gives "3.14".
 */
private fun Double.stringify(): String {
    val res = "${rint(this * 100) / 100}"
    // Drops a trailing ".0" so whole values print bare, as 2.0 to "2"; the endsWith check keeps
    // "10.05" intact.
    if (res.endsWith(".0")) {
        return res.substringBefore(".0")
    }
    return res
}
