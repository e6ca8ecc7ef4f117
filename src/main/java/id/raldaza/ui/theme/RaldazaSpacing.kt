/*
 * Collects dimension tokens as dp values: a spacing scale from 0 to 32 dp, then sizes for touch
 * targets, icons, thumbnails, borders, radii and cover images.
 */
package id.raldaza.ui.theme

import androidx.compose.ui.unit.dp

object RaldazaSpacing {
    val zero = 0.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    /**
     * gutter, at 20 dp, falls between lg and xl in size but is declared after the scale.
     */
    val gutter = 20.dp

    val touch = 48.dp
    val action = 56.dp
    val record = 64.dp
    val icon = 24.dp
    val bannerIcon = 22.dp
    val chipIcon = 18.dp
    val editIcon = 16.dp
    val stateIcon = 18.dp
    val badgeIcon = 20.dp
    val thumbnailWidth = 56.dp
    val thumbnailHeight = 104.dp
    val identityMinWidth = 160.dp
    val photoMin = 160.dp
    val emptyPhotoMin = 128.dp
    val stroke = 1.dp
    /**
     * 1.5.dp uses the Double overload of dp, which gives a fractional width.
     */
    val border = 1.5.dp
    val progress = 8.dp
    val step = 6.dp

    val headerRadius = 28.dp
    val pill = 36.dp
    val editPill = 44.dp
    val shutterOuter = 88.dp
    val shutterInner = 66.dp
    val shutterBorder = 4.dp
    val shutterStop = 28.dp
    val loginBanner = 150.dp

    val artwork = 40.dp
    val cropHero = 128.dp
    val plantCover = 160.dp
    val detailCover = 224.dp
    val comparisonCover = 192.dp
}
