/*
 * Draws a crop picture: a case-insensitive prefix match on the name picks a bundled drawable, and
 * any unmatched name gets a primary-tinted grass icon instead.
 */
package id.raldaza.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import id.raldaza.resources.Res
import id.raldaza.resources.crop_maize
import id.raldaza.resources.crop_rice
import id.raldaza.resources.crop_soybean
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

import org.jetbrains.compose.resources.painterResource

/**
 * Artwork per crop species from `composeResources`, chosen by the start of
 * the crop name. Falls back to a grass icon for species without dedicated art.
 */
@Composable
fun CropArtwork(name: String, modifier: Modifier = Modifier.size(RaldazaSpacing.artwork)) {
    // Checks run in order and stop at the first match; for example "padi sawah" gives the rice
    // drawable, while "Kacang" matches none and yields null.
    val drawableResource = when {
        name.startsWith("Jagung", ignoreCase = true) -> Res.drawable.crop_maize
        name.startsWith("Padi", ignoreCase = true) -> Res.drawable.crop_rice
        name.startsWith("Kedelai", ignoreCase = true) -> Res.drawable.crop_soybean
        else -> null
    }
    // Both branches receive the same modifier, so the fallback icon keeps the caller's size, and
    // neither has a content description.
    if (drawableResource != null) {
        Image(painterResource(drawableResource), contentDescription = null, modifier = modifier)
    } else {
        Icon(Icons.Outlined.Grass, contentDescription = null, modifier = modifier, tint = RaldazaPalette.primary)
    }
}
