/*
 * Exposes five read-only lookup tables on Res, one per resource kind, each keyed by String and
 * built on first read through a Kotlin lazy delegate. The drawable table is filled by passing a
 * fresh map to _collectCommonMainDrawable0Resources. The string, string-array, plural and font
 * tables are returned empty. Callers reach the maps only through the Res extension properties at
 * the end.
 */
package telriren.legacy_compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
@org.jetbrains.compose.resources.InternalResourceApi
private val allDrawableResourcesDelegate: kotlin.Lazy<kotlin.collections.Map<kotlin.String, org.jetbrains.compose.resources.DrawableResource>> = kotlin.lazy {
    // LinkedHashMap keeps insertion order, so iteration follows the order in which entries were
    // added. A key added twice keeps its first position but holds the later value.
    val result = LinkedHashMap<String, org.jetbrains.compose.resources.DrawableResource>()
    _collectCommonMainDrawable0Resources(result)
    
    // The block's last expression becomes the cached value. kotlin.lazy in its default
    // synchronized mode runs this block at most once, so every later read gets the same map
    // instance.
    result
}

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
@org.jetbrains.compose.resources.InternalResourceApi
private val allStringResourcesDelegate: kotlin.Lazy<kotlin.collections.Map<kotlin.String, org.jetbrains.compose.resources.StringResource>> = kotlin.lazy {
    // Nothing is added here, so this table is always empty and any lookup returns null.
    val result = LinkedHashMap<String, org.jetbrains.compose.resources.StringResource>()
    
    result
}

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
@org.jetbrains.compose.resources.InternalResourceApi
private val allStringArrayResourcesDelegate: kotlin.Lazy<kotlin.collections.Map<kotlin.String, org.jetbrains.compose.resources.StringArrayResource>> = kotlin.lazy {
    val result = LinkedHashMap<String, org.jetbrains.compose.resources.StringArrayResource>()
    
    result
}

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
@org.jetbrains.compose.resources.InternalResourceApi
private val allPluralStringResourcesDelegate: kotlin.Lazy<kotlin.collections.Map<kotlin.String, org.jetbrains.compose.resources.PluralStringResource>> = kotlin.lazy {
    val result = LinkedHashMap<String, org.jetbrains.compose.resources.PluralStringResource>()
    
    result
}

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
@org.jetbrains.compose.resources.InternalResourceApi
private val allFontResourcesDelegate: kotlin.Lazy<kotlin.collections.Map<kotlin.String, org.jetbrains.compose.resources.FontResource>> = kotlin.lazy {
    val result = LinkedHashMap<String, org.jetbrains.compose.resources.FontResource>()
    
    result
}

/**
 * Through by, each read calls getValue on the matching lazy. The first read builds the map and
 * later reads return the cached one.
 */
@org.jetbrains.compose.resources.InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

@org.jetbrains.compose.resources.InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

@org.jetbrains.compose.resources.InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

@org.jetbrains.compose.resources.InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

@org.jetbrains.compose.resources.InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
