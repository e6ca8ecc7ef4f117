/*
 * Builds the app's Material 3 theme from palette and spacing tokens: a fixed light colour scheme,
 * a ramp of rounded corner shapes, and typography in one font family loaded at four weights.
 * RaldazaTheme hands all three to MaterialTheme. plusJakarta has to run during composition, where
 * resource fonts are resolved, and its FontFamily flows into typography, which builds every text
 * style through typographyText. RaldazaHeaderShape is exported on its own for header backgrounds.
 */
package id.raldaza.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.raldaza.resources.Res
import id.raldaza.resources.plus_jakarta_sans_bold
import id.raldaza.resources.plus_jakarta_sans_extrabold
import id.raldaza.resources.plus_jakarta_sans_medium
import id.raldaza.resources.plus_jakarta_sans_semibold
import org.jetbrains.compose.resources.Font

/**
 * Built once when the file loads, and no dark variant is defined. Several roles share one palette
 * entry. For example, surface serves as onPrimary, onSecondary, onTertiary and onError, so content
 * drawn on any filled accent takes the surface colour. surfaceContainerHighest uses primarySubtle,
 * the same value as primaryContainer and primaryFixed.
 */
private val colors: ColorScheme =
    lightColorScheme(
        primary = RaldazaPalette.primary,
        onPrimary = RaldazaPalette.surface,
        primaryContainer = RaldazaPalette.primarySubtle,
        onPrimaryContainer = RaldazaPalette.primary,
        inversePrimary = RaldazaPalette.stepDone,
        secondary = RaldazaPalette.muted,
        onSecondary = RaldazaPalette.surface,
        secondaryContainer = RaldazaPalette.chipMint,
        onSecondaryContainer = RaldazaPalette.primary,
        tertiary = RaldazaPalette.warning,
        onTertiary = RaldazaPalette.surface,
        tertiaryContainer = RaldazaPalette.warningSubtle,
        onTertiaryContainer = RaldazaPalette.warning,
        background = RaldazaPalette.canvas,
        onBackground = RaldazaPalette.ink,
        surface = RaldazaPalette.surface,
        onSurface = RaldazaPalette.ink,
        surfaceVariant = RaldazaPalette.surfaceMuted,
        onSurfaceVariant = RaldazaPalette.muted,
        surfaceTint = RaldazaPalette.primary,
        inverseSurface = RaldazaPalette.ink,
        inverseOnSurface = RaldazaPalette.canvas,
        error = RaldazaPalette.danger,
        onError = RaldazaPalette.surface,
        errorContainer = RaldazaPalette.dangerSubtle,
        onErrorContainer = RaldazaPalette.danger,
        outline = RaldazaPalette.outline,
        outlineVariant = RaldazaPalette.line,
        scrim = RaldazaPalette.capture,
        surfaceBright = RaldazaPalette.surface,
        surfaceDim = RaldazaPalette.surfaceMuted,
        surfaceContainerLowest = RaldazaPalette.surface,
        surfaceContainerLow = RaldazaPalette.canvas,
        surfaceContainer = RaldazaPalette.surface,
        surfaceContainerHigh = RaldazaPalette.surfaceMuted,
        surfaceContainerHighest = RaldazaPalette.primarySubtle,
        primaryFixed = RaldazaPalette.primarySubtle,
        primaryFixedDim = RaldazaPalette.chipMint,
        onPrimaryFixed = RaldazaPalette.primary,
        onPrimaryFixedVariant = RaldazaPalette.primary,
        secondaryFixed = RaldazaPalette.surfaceMuted,
        secondaryFixedDim = RaldazaPalette.surfaceMuted,
        onSecondaryFixed = RaldazaPalette.ink,
        onSecondaryFixedVariant = RaldazaPalette.muted,
        tertiaryFixed = RaldazaPalette.warningSubtle,
        tertiaryFixedDim = RaldazaPalette.warningSubtle,
        onTertiaryFixed = RaldazaPalette.warning,
        onTertiaryFixedVariant = RaldazaPalette.warning,
    )

/**
 * Only the two bottom corners are rounded, so the top edge stays square. The radius is
 * RaldazaSpacing.headerRadius.
 */
val RaldazaHeaderShape =
    RoundedCornerShape(
        bottomStart = RaldazaSpacing.headerRadius,
        bottomEnd = RaldazaSpacing.headerRadius,
    )

@Composable
private fun plusJakarta(): FontFamily =
    FontFamily(
        Font(Res.font.plus_jakarta_sans_medium, FontWeight.Medium),
        Font(Res.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
        Font(Res.font.plus_jakarta_sans_bold, FontWeight.Bold),
        Font(Res.font.plus_jakarta_sans_extrabold, FontWeight.ExtraBold),
    )

/**
 * Each pair is a font size and line height in sp. For example, bodyMedium is 15 sp text on a 22 sp
 * line. All display and headline styles are ExtraBold, and titleMedium (17 sp) is heavier than the
 * larger titleLarge (20 sp, Bold).
 */
private fun typography(family: FontFamily): Typography =
    Typography(
        displayLarge = typographyText(family, 40, 48, FontWeight.ExtraBold),
        displayMedium = typographyText(family, 36, 44, FontWeight.ExtraBold),
        displaySmall = typographyText(family, 32, 40, FontWeight.ExtraBold),
        headlineLarge = typographyText(family, 28, 34, FontWeight.ExtraBold),
        headlineMedium = typographyText(family, 24, 29, FontWeight.ExtraBold),
        headlineSmall = typographyText(family, 22, 28, FontWeight.ExtraBold),
        titleLarge = typographyText(family, 20, 26, FontWeight.Bold),
        titleMedium = typographyText(family, 17, 22, FontWeight.ExtraBold),
        titleSmall = typographyText(family, 16, 22, FontWeight.Bold),
        bodyLarge = typographyText(family, 16, 23, FontWeight.Medium),
        bodyMedium = typographyText(family, 15, 22, FontWeight.Medium),
        bodySmall = typographyText(family, 14, 20, FontWeight.Medium),
        labelLarge = typographyText(family, 16, 22, FontWeight.Bold),
        labelMedium = typographyText(family, 14, 20, FontWeight.Bold),
        labelSmall = typographyText(family, 13, 18, FontWeight.SemiBold),
    )

/**
 * Sets only family, weight, size and line height, leaving every other TextStyle field unspecified.
 * The Int values become sp, so they scale with the user's font size setting.
 */
private fun typographyText(
    family: FontFamily,
    fontSize: Int,
    lineHeight: Int,
    weight: FontWeight,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = fontSize.sp,
    lineHeight = lineHeight.sp,
)

/**
 * The Shapes and the result of typography(plusJakarta()) are created inline and not remembered, so
 * they are rebuilt on each recomposition of this function. colors is the single top-level value.
 */
@Composable
fun RaldazaTheme(content: @Composable () -> Unit) {
    // The corner radii rise from 8 dp for extraSmall through 14, 16 and 20 to 24 dp for
    // extraLarge.
    MaterialTheme(
        colorScheme = colors,
        shapes =
            Shapes(
                extraSmall = RoundedCornerShape(8.dp),
                small = RoundedCornerShape(14.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(20.dp),
                extraLarge = RoundedCornerShape(24.dp),
            ),
        typography = typography(plusJakarta()),
        content = content,
    )
}

/**
 * Reads onBackground from whatever MaterialTheme is in scope, so it must sit inside RaldazaTheme to
 * get the ink colour. Outside it, the Material default scheme's value applies instead. It sets
 * only the content colour, not shapes, typography or the scheme.
 */
@Composable
fun RaldazaStitchTheme(content: @Composable () -> Unit) {
    // The provided colour reaches only composables below this point, and any descendant that sets
    // its own content colour, such as Surface, replaces it for its subtree.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
        content = content,
    )
}
