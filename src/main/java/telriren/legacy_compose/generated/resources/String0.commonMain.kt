package telriren.legacy_compose.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

// Written by hand in the form of the generated accessors: the strings of
// composeResources/telriren.legacy_compose.generated.resources/values/strings.commonMain.cvr, each
// at its byte offset and length there.

@OptIn(InternalResourceApi::class)
internal val Res.string.joy_chart_add_line: StringResource by lazy {
    StringResource(
        "string:joy_chart_add_line",
        "joy_chart_add_line",
        setOf(ResourceItem(setOf(), "composeResources/telriren.legacy_compose.generated.resources/values/strings.commonMain.cvr", 0, 38)),
    )
}
