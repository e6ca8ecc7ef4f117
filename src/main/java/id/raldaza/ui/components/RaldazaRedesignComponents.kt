/*
 * Stateless Compose building blocks for the app's screens. Each takes plain values and callbacks
 * and reads its colors and sizes from RaldazaPalette and RaldazaSpacing, so look changes go
 * through the theme objects rather than the call sites. BottomActionBar is built from
 * RaldazaButton and RaldazaOutlinedButton and passes its loading flag to both, so the two sides
 * disable together. RaldazaTopHeader reads the current font scale to decide where its icon action
 * goes. Several components merge child semantics or set one content description so an
 * accessibility service reads a single label instead of each decorative part.
 */
package id.raldaza.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaHeaderShape

/**
 * Header with an optional back button, a title of up to two lines, an optional action and an
 * optional bottom slot. The action is drawn only when actionLabel and onAction are both given.
 * actionLabel becomes either the text of a text button or the content description of an icon
 * button.
 */
@Composable
fun RaldazaTopHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    actionIcon: ImageVector? = null,
    bottom: @Composable (ColumnScope.() -> Unit)? = null
) {
    // With large font scaling the icon action moves to a second row beside the bottom content
    val largeFontScale = actionIcon != null && LocalDensity.current.fontScale >= 1.5f
    // The modifier order matters. Clip comes before background so the header shape cuts the
    // primary fill. statusBarsPadding comes after background, so the color extends under the
    // status bar while the content starts below it.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RaldazaHeaderShape)
            .background(RaldazaPalette.primary)
            .statusBarsPadding()
            .padding(start = RaldazaSpacing.gutter, end = RaldazaSpacing.gutter, top = RaldazaSpacing.md, bottom = RaldazaSpacing.gutter),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            // The back button is shifted left by md to line up with the edge. An offset does not
            // change its measured size, so the row still reserves its full touch width.
            onBack?.let {
                IconButton(onClick = it, modifier = Modifier.offset(x = -RaldazaSpacing.md).size(RaldazaSpacing.touch)) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali", tint = RaldazaPalette.surface)
                }
            }
            // weight(1f) gives the title all the width left after the buttons. When a back button
            // is present, the title is shifted left by the same md, which closes the gap that the
            // shifted button leaves behind.
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = RaldazaPalette.surface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).offset(x = if (onBack == null) RaldazaSpacing.zero else -RaldazaSpacing.md)
            )
            // The first-row action appears only when not at large font scale. For example, at
            // fontScale 1.3 with an icon, largeFontScale is false and the icon is drawn here. At
            // 1.5 it moves to the second row instead. A text-only action always stays in this row.
            if (!largeFontScale && actionLabel != null && onAction != null) {
                if (actionIcon != null) {
                    // The icon button is given a fixed touch-target size, and actionLabel serves
                    // as its accessible name.
                    IconButton(
                        onClick = onAction,
                        modifier = Modifier.size(RaldazaSpacing.touch)
                    ) {
                        Icon(
                            actionIcon,
                            contentDescription = actionLabel,
                            tint = RaldazaPalette.surface
                        )
                    }
                } else {
                    // The text button has only a minimum height, so a long label can still grow it
                    // taller.
                    TextButton(
                        onClick = onAction,
                        modifier = Modifier.heightIn(min = RaldazaSpacing.touch),
                        colors = ButtonDefaults.textButtonColors(contentColor = RaldazaPalette.surface)
                    ) { Text(actionLabel, style = MaterialTheme.typography.labelLarge) }
                }
            }
        }
        // This needs the same conditions as the first-row action, so the icon action is shown
        // exactly once. If largeFontScale is true but actionLabel or onAction is null, no action is
        // drawn at all and bottom falls through to the else branch.
        if (largeFontScale && actionLabel != null && onAction != null && actionIcon != null) {
            // In the second row, the bottom content takes the remaining width and the icon action
            // sits at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Here bottom runs in this inner Column's scope with Top arrangement, not in the
                // header Column's 14dp spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) { bottom?.invoke(this) }
                IconButton(
                    onClick = onAction,
                    modifier = Modifier.size(RaldazaSpacing.touch)
                ) {
                    Icon(
                        actionIcon,
                        contentDescription = actionLabel,
                        tint = RaldazaPalette.surface
                    )
                }
            }
        } else {
            // In the normal case, bottom runs in the header Column's scope, so it is spaced 14dp
            // below the title row. Nothing is added when bottom is null.
            bottom?.invoke(this)
        }
    }
}

/**
 * Draws total equal-width segments and marks those with an index below current as done. For
 * example, current 2 and total 4 fill indices 0 and 1 and leave 2 and 3 open. With current 0 every
 * segment is open. With current at or above total every segment is filled. With total 0 no
 * segments are drawn, but the label still shows.
 */
@Composable
fun StepProgress(current: Int, total: Int, modifier: Modifier = Modifier) {
    // The empty semantics block exists only to merge children. The segments carry no semantics, so
    // the step text becomes the one announcement for the whole bar.
    Column(modifier = modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.step), verticalAlignment = Alignment.Top) {
            for (step in 0 until total) {
                // A corner radius of half the segment height rounds each end fully into a pill.
                Box(
                    modifier = Modifier.weight(1f).height(RaldazaSpacing.step).clip(RoundedCornerShape(RaldazaSpacing.step / 2))
                        .background(if (step < current) RaldazaPalette.stepDone else RaldazaPalette.stepTodo)
                )
            }
        }
        // The label uses bodySmall metrics with labelSmall's font weight, and shows current and
        // total exactly as they are passed in.
        Text("Langkah $current dari $total", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodySmall.copy(fontWeight = MaterialTheme.typography.labelSmall.fontWeight)
        )
    }
}

/**
 * A rounded pill holding a decorative icon and a single line of text. heightIn keeps it at least
 * pill high even with small text.
 */
@Composable
fun ContextChip(text: String, modifier: Modifier = Modifier, icon: ImageVector = Icons.Rounded.Eco) {
    Row(
        modifier = modifier
            .heightIn(min = RaldazaSpacing.pill)
            .clip(CircleShape)
            .background(RaldazaPalette.chipMint)
            .padding(horizontal = 14.dp, vertical = RaldazaSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription leaves the icon out of accessibility, so only the text is
        // read.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.chipIcon), tint = RaldazaPalette.primary)
        Text(text, color = RaldazaPalette.primary, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Full-width secondary button with a minimum height of action. Its label is centered and limited
 * to two lines.
 */
@Composable
fun RaldazaOutlinedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action),
        enabled = enabled,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = RaldazaPalette.surface, contentColor = RaldazaPalette.primary),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.outlineStrong)
    ) { Text(text, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.titleSmall) }
}

/**
 * Full-width primary button. A loading state shows a spinner before the label. The disabled colors
 * apply both when enabled is false and during loading.
 */
@Composable
fun RaldazaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    shape: Shape = MaterialTheme.shapes.large
) {
    // While loading the button is disabled, so a pending action can't be started a second time.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action),
        enabled = enabled && !loading,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = RaldazaPalette.primary,
            contentColor = RaldazaPalette.surface,
            disabledContainerColor = RaldazaPalette.surfaceMuted,
            disabledContentColor = RaldazaPalette.muted
        )
    ) {
        // The spinner uses the muted color, which is the same as the disabled content color.
        // Loading always disables the button, so the spinner and the text share that color.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(RaldazaSpacing.chipIcon), color = RaldazaPalette.muted, strokeWidth = RaldazaSpacing.border)
            Spacer(Modifier.width(RaldazaSpacing.sm))
        }
        Text(text, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
fun RaldazaInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    helper: String? = null,
    supportingText: String? = null,
    isError: Boolean = false,
    errorMessage: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // One line shows under the field: the error message while in error, else the supporting
    // text, else the helper.
    val below = (if (isError) errorMessage else null) ?: supportingText ?: helper
    // If isError is true but errorMessage is null, the fallback moves on to supportingText. When
    // below is null the supportingText slot is passed as null, and label and placeholder follow
    // the same rule. The let-to-lambda pattern turns each nullable string into a nullable
    // composable slot.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = RaldazaPalette.muted) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = below?.let { { Text(it) } },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = RaldazaPalette.surface,
            unfocusedContainerColor = RaldazaPalette.surface,
            focusedBorderColor = RaldazaPalette.primary,
            unfocusedBorderColor = RaldazaPalette.outlineStrong,
            errorBorderColor = RaldazaPalette.danger
        )
    )
}

/**
 * Page dots in which the pill at currentPage is stretched to activeWidth and every other pill is a
 * small circle. currentPage is zero-based. For example, count 3 and currentPage 1 widen the middle
 * pill, and the description reads page 2 of 3. If currentPage is outside 0 until count, no pill is
 * widened.
 */
@Composable
fun RaldazaPillIndicator(
    count: Int,
    currentPage: Int,
    modifier: Modifier = Modifier,
    activeColor: Color = RaldazaPalette.primary,
    inactiveColor: Color = RaldazaPalette.outline,
    activeWidth: Dp = RaldazaSpacing.xl
) {
    // The pills have no semantics of their own; the merged description reads the position.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "Halaman ${currentPage + 1} dari $count" },
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pill's height and its inactive width are both progress, so after clipping to a
        // circle the inactive pills are round dots.
        for (page in 0 until count) {
            Box(
                Modifier.height(RaldazaSpacing.progress).width(if (page == currentPage) activeWidth else RaldazaSpacing.progress)
                    .clip(CircleShape).background(if (page == currentPage) activeColor else inactiveColor)
            )
        }
    }
}

/**
 * Sticky footer with a primary button, an optional secondary button, an optional note and extra
 * content. The surface fill and the top border are drawn before navigationBarsPadding, so the fill
 * reaches under the navigation bar while the buttons stay above it.
 */
@Composable
fun BottomActionBar(
    primaryText: String,
    onPrimaryClick: () -> Unit,
    modifier: Modifier = Modifier,
    primaryEnabled: Boolean = true,
    loading: Boolean = false,
    secondaryText: String? = null,
    onSecondary: (() -> Unit)? = null,
    supportingText: String? = null,
    trailingContent: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth()
            .background(RaldazaPalette.surface)
            .drawTopBorder()
            .navigationBarsPadding()
            .padding(start = RaldazaSpacing.gutter, end = RaldazaSpacing.gutter, top = RaldazaSpacing.md, bottom = RaldazaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The weights are 1 to 1.5, so with both buttons the primary takes 60% of the row width.
        // Without a secondary button, the primary is the only weighted child and fills the row.
        Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.Top) {
            // The secondary button appears only when secondaryText and onSecondary are both given,
            // matching the action rule in the header.
            if (secondaryText != null && onSecondary != null) {
                // The fourth positional argument is enabled. Passing !loading disables the
                // secondary button while the primary is loading, so neither can be pressed during
                // the pending action.
                RaldazaOutlinedButton(secondaryText, onSecondary, Modifier.weight(1f), !loading)
            }
            // primaryEnabled and loading go straight into RaldazaButton, which combines them as
            // enabled && !loading.
            RaldazaButton(primaryText, onPrimaryClick, Modifier.weight(1.5f), primaryEnabled, loading, shape = MaterialTheme.shapes.large)
        }
        // The supporting note is centered across the full width under the buttons and only appears
        // when supportingText is non-null.
        supportingText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = RaldazaPalette.muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
        trailingContent?.invoke()
    }
}

/**
 * Draws a line along the top edge behind the content. The stroke is centered on y = 0, so only
 * half of its width, one border unit, falls inside the bar.
 */
private fun Modifier.drawTopBorder(): Modifier = this.drawBehind {
    drawLine(
        color = RaldazaPalette.line,
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = RaldazaSpacing.border.toPx() * 2
    )
}

/**
 * Each BannerType maps to a container color, a content color and an icon. Because the when is used
 * as an expression, every BannerType value needs a branch here. The icon is decorative, so only
 * the message is read aloud.
 */
@Composable
fun InfoBanner(message: String, type: BannerType, modifier: Modifier = Modifier) {
    val (container, content, icon) = when (type) {
        BannerType.Info -> Triple(RaldazaPalette.primarySubtle, RaldazaPalette.primary, Icons.Rounded.Info)
        BannerType.Success -> Triple(RaldazaPalette.successSubtle, RaldazaPalette.success, Icons.Rounded.CheckCircle)
        BannerType.Warning -> Triple(RaldazaPalette.warningSubtle, RaldazaPalette.warning, Icons.Rounded.Warning)
        BannerType.Error -> Triple(RaldazaPalette.dangerSubtle, RaldazaPalette.danger, Icons.Rounded.ErrorOutline)
    }
    // Only Error banners get an outline. It uses the same large shape as the clip so the border
    // follows the rounded corners.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(container)
            .then(if (type == BannerType.Error) Modifier.border(RaldazaSpacing.border, RaldazaPalette.dangerBorder, MaterialTheme.shapes.large) else Modifier)
            .padding(horizontal = RaldazaSpacing.lg, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        verticalAlignment = Alignment.Top
    ) {
        // Success uses its own icon tint. Every other type tints the icon with its content color.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.bannerIcon), tint = if (type == BannerType.Success) RaldazaPalette.successIcon else content)
        Text(message, color = content, style = MaterialTheme.typography.bodySmall.copy(fontWeight = MaterialTheme.typography.labelSmall.fontWeight))
    }
}

/**
 * A label-over-value row with an optional round edit button. The end padding is smaller than the
 * start padding, which leaves room for the button's own padding.
 */
@Composable
fun SummaryRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onEdit: (() -> Unit)? = null
) {
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = RaldazaSpacing.action)
            .padding(start = RaldazaSpacing.lg, top = RaldazaSpacing.md, end = RaldazaSpacing.sm, bottom = RaldazaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The column takes the remaining width, so long values wrap instead of pushing the edit
        // button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = RaldazaPalette.muted)
            Text(value, style = MaterialTheme.typography.titleMedium, color = RaldazaPalette.ink)
        }
        onEdit?.let {
            // The shadow is removed and the vertical content padding is zero, so the button's
            // height comes from editPill and the icon alone.
            Button(
                onClick = it,
                modifier = Modifier.heightIn(min = RaldazaSpacing.editPill).semantics(mergeDescendants = false) {
                    contentDescription = "Ubah $label"
                },
                elevation = null,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = RaldazaPalette.primarySubtle, contentColor = RaldazaPalette.primary)
            ) { Icon(Icons.Rounded.Edit, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.editIcon)) }
        }
    }
}

/**
 * The card clips, fills and borders with the same extraLarge shape. Content runs in its Column
 * scope with no padding or spacing, so callers add their own.
 */
@Composable
fun RaldazaCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().clip(MaterialTheme.shapes.extraLarge).background(RaldazaPalette.surface).border(RaldazaSpacing.border, RaldazaPalette.line, MaterialTheme.shapes.extraLarge), content = content)
}

@Composable
fun SummaryDivider() {
    // A thin rule in the muted surface color, used to separate rows inside a card.
    HorizontalDivider(thickness = RaldazaSpacing.stroke, color = RaldazaPalette.surfaceMuted)
}

/**
 * Dims the top and bottom of a camera preview. The weights sum to 1, so on a 1000px-tall area the
 * bands are 280px, 370px and 350px.
 */
@Composable
fun CameraScrim(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize()) {
        // The top band fades from the capture color at 70% alpha down to transparent.
        Box(Modifier.fillMaxWidth().weight(.28f).background(Brush.verticalGradient(listOf(RaldazaPalette.capture.copy(alpha = .7f), Color.Transparent))))
        Spacer(Modifier.weight(.37f))
        // The bottom band fades from transparent to 85% alpha, darker than the top.
        Box(Modifier.fillMaxWidth().weight(.35f).background(Brush.verticalGradient(listOf(Color.Transparent, RaldazaPalette.capture.copy(alpha = .85f)))))
    }
}

/**
 * Round shutter with three looks. recording gives a record-colored fill with a white rounded stop
 * square. record alone gives the record-colored fill with no icon. Neither gives a white fill with
 * a camera icon. recording takes precedence over record.
 */
@Composable
fun ShutterButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    recording: Boolean = false,
    record: Boolean = false,
    enabled: Boolean = true
) {
    // The outer Box draws the white ring and carries the accessible description. The inner Surface
    // handles clicks and the enabled state.
    Box(
        modifier = modifier.size(RaldazaSpacing.shutterOuter).clip(CircleShape)
            .border(RaldazaSpacing.shutterBorder, RaldazaPalette.surface, CircleShape)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(RaldazaSpacing.shutterInner),
            enabled = enabled,
            shape = CircleShape,
            color = if (recording || record) RaldazaPalette.record else RaldazaPalette.surface
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (recording) {
                    Box(Modifier.size(RaldazaSpacing.shutterStop).clip(RoundedCornerShape(6.dp)).background(RaldazaPalette.surface))
                } else if (!record) {
                    Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = RaldazaPalette.primary, modifier = Modifier.size(30.dp))
                }
            }
        }
    }
}
