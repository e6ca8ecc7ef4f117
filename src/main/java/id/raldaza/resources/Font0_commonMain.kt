/*
 * Declares the four Plus Jakarta Sans weights as lazily built FontResource properties on Res.font,
 * each backed by one TTF file under the shared prefix. The collector at the end copies them into a
 * map keyed by bare name, which allFontResources fills once on its first access.
 */
@file:OptIn(InternalResourceApi::class)

package id.raldaza.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Private to this file, so this copy of the prefix does not clash with the drawable file's MD.
 */
private const val MD: String = "composeResources/id.raldaza.resources/"

/**
 * The id carries a "font:" prefix, while the collector key is the bare name, for example
 * "plus_jakarta_sans_bold".
 */
internal val Res.font.plus_jakarta_sans_bold: FontResource by
    lazy { FontResource("font:plus_jakarta_sans_bold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/plus_jakarta_sans_bold.ttf", -1, -1),
    )) }

internal val Res.font.plus_jakarta_sans_extrabold: FontResource by
    lazy { FontResource("font:plus_jakarta_sans_extrabold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/plus_jakarta_sans_extrabold.ttf", -1, -1),
    )) }

internal val Res.font.plus_jakarta_sans_medium: FontResource by
    lazy { FontResource("font:plus_jakarta_sans_medium", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/plus_jakarta_sans_medium.ttf", -1, -1),
    )) }

internal val Res.font.plus_jakarta_sans_semibold: FontResource by
    lazy { FontResource("font:plus_jakarta_sans_semibold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/plus_jakarta_sans_semibold.ttf", -1, -1),
    )) }

/**
 * Each value comes from a lazy property, so calling this twice puts the same instances again, and
 * each repeated key replaces its earlier entry.
 */
@org.jetbrains.compose.resources.InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("plus_jakarta_sans_bold", Res.font.plus_jakarta_sans_bold)
  map.put("plus_jakarta_sans_extrabold", Res.font.plus_jakarta_sans_extrabold)
  map.put("plus_jakarta_sans_medium", Res.font.plus_jakarta_sans_medium)
  map.put("plus_jakarta_sans_semibold", Res.font.plus_jakarta_sans_semibold)
}
