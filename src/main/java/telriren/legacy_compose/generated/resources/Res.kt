/*
 * Acts as the module's resource entry point. readBytes and getUri both put one fixed
 * composeResources directory in front of the caller's path before handing it to the Compose
 * resources library. The empty nested objects give each resource kind its own namespace.
 */
package telriren.legacy_compose.generated.resources

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal object Res {
  @OptIn(org.jetbrains.compose.resources.ExperimentalResourceApi::class)
      public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/telriren.legacy_compose.generated.resources/$path")

  @OptIn(org.jetbrains.compose.resources.ExperimentalResourceApi::class)
      public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/telriren.legacy_compose.generated.resources/$path")

  internal object drawable 

  internal object string 

  internal object array 

  internal object plurals 

  internal object font 

}
