package telriren.legacy_compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Written by hand in the form of the generated accessors: the drawables under
// composeResources/telriren.legacy_compose.generated.resources/drawable.

@OptIn(InternalResourceApi::class)
internal val Res.drawable.barcode_scanner: DrawableResource by lazy {
    DrawableResource(
        "drawable:barcode_scanner",
        setOf(ResourceItem(setOf(), "composeResources/telriren.legacy_compose.generated.resources/drawable/barcode_scanner.png", -1, -1)),
    )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
    map.put("barcode_scanner", Res.drawable.barcode_scanner)
}
