/*
 * Collects the app's color tokens as Compose Color values in one object. Base colors are defined
 * once, and role names such as success, info and the home set reuse them as aliases, so changing a
 * base color changes every alias that points to it.
 */
package id.raldaza.ui.theme

import androidx.compose.ui.graphics.Color

object RaldazaPalette {
    /**
     * Each literal is 0xAARRGGBB, and the leading FF makes the color fully opaque.
     */
    val primary = Color(0xFF03352A)
    val primarySubtle = Color(0xFFEAF7EF)
    val ink = Color(0xFF10231B)
    val muted = Color(0xFF4B5A52)
    val mutedStrong = Color(0xFF36493F)
    val canvas = Color(0xFFF6F9F5)
    val surface = Color.White
    val surfaceMuted = Color(0xFFE3E9E5)
    val outline = Color(0xFF7D8D83)
    val outlineStrong = Color(0xFFB6C2BB)
    val line = Color(0xFFD3DBD6)

    val headerSubtext = Color(0xFFD3EBDD)
    val stepDone = Color(0xFF7EE0A8)
    val stepTodo = Color(0xFF1B4D3F)
    val chipMint = Color(0xFFD2F0DF)

    val warning = Color(0xFF6B3A06)
    val warningSubtle = Color(0xFFFEF3C7)
    val danger = Color(0xFF7A1D14)
    val dangerSubtle = Color(0xFFFDE8E6)
    val dangerBorder = Color(0xFFE8A9A2)

    val success = primary
    val successSubtle = Color(0xFFDDF4E6)

    val successIcon = Color(0xFF0B5A3F)
    /**
     * info equals success, which equals primary, so all three and homePrimary share one color.
     */
    val info = success
    val infoSubtle = primarySubtle
    val harvestSubtle = Color(0xFFFEFCE8)
    val booster = Color(0xFF4C1D95)
    val boosterSubtle = Color(0xFFF5F3FF)

    val capture = Color(0xFF0B1410)
    val record = Color(0xFFD93A30)
    val recordDot = Color(0xFFFF5A4F)
    val mic = Color(0xFF2BC17A)
    val corn = Color(0xFFF7B500)

    val homePrimary = info
    val homeCanvas = canvas
    val homeInk = ink
    val homeMuted = muted
    val homeLine = line
    val homeMint = chipMint
}
