/*
 * Declares a parameterless composable that draws nothing.
 */
package telriren.table

import androidx.compose.runtime.Composable

@Composable
fun FullRowsView(

) {
}
