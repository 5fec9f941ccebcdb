// Stand-in for the `cinematic` observable-values library, which no registry serves: only the members
// this project calls. Values are held in Compose snapshot state, so reading one while composing
// recomposes the reader when it changes.
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A value that can be watched. */
interface Live<out T> {
    val value: T
}

/** The mutable form of [Live], owned by whoever may change it. */
class MutableLive<T>(initial: T) : Live<T> {
    override var value: T by mutableStateOf(initial)
}

/** The current value; the caller recomposes whenever it changes. */
@Composable
fun <T> Live<T>.watchAsState(): T = value

/** The current value of [live]; the caller recomposes whenever it changes. */
@Composable
fun <T> rememberLive(live: Live<T>): T = live.watchAsState()
