/*
 * Declares four PNG drawables as lazily built DrawableResource extension properties on
 * Res.drawable, each pointing at one file under the shared prefix. A collector at the end
 * registers all four by name into the map that allDrawableResources supplies.
 */
@file:OptIn(InternalResourceApi::class)

package id.raldaza.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Same string that Res.readBytes and Res.getUri prepend to relative paths.
 */
private const val MD: String = "composeResources/id.raldaza.resources/"

/**
 * Each resource holds a single item with an empty qualifier set, and its id "drawable:crop_maize"
 * differs from the key the collector uses.
 */
internal val Res.drawable.crop_maize: DrawableResource by
    lazy { DrawableResource("drawable:crop_maize", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/crop_maize.png", -1, -1),
    )) }

internal val Res.drawable.crop_rice: DrawableResource by
    lazy { DrawableResource("drawable:crop_rice", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/crop_rice.png", -1, -1),
    )) }

internal val Res.drawable.crop_soybean: DrawableResource by
    lazy { DrawableResource("drawable:crop_soybean", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/crop_soybean.png", -1, -1),
    )) }

internal val Res.drawable.login_field: DrawableResource by
    lazy { DrawableResource("drawable:login_field", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/login_field.png", -1, -1),
    )) }

/**
 * Each value comes from a lazy property, so repeated calls put the same instances, and a repeated
 * key replaces the earlier entry.
 */
@org.jetbrains.compose.resources.InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("crop_maize", Res.drawable.crop_maize)
  map.put("crop_rice", Res.drawable.crop_rice)
  map.put("crop_soybean", Res.drawable.crop_soybean)
  map.put("login_field", Res.drawable.login_field)
}
