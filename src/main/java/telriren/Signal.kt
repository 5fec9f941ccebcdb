package telriren

import telriren.fields.Field

/** What a field reports: it gained focus, lost it, or its value changed. */
sealed class Signal<out T> {
    object Focus : Signal<Nothing>()

    /** [value] is the field's value when it has one to carry. */
    class Blur(val value: Any? = null) : Signal<Nothing>()

    class Change<T>(val value: T?) : Signal<T>()
}

/** The field of an event and the page it is on. */
data class FieldEvent(val field: Field, val page: Page)
