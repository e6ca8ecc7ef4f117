/*
 * Shared Compose pieces for list screens: a pull-to-refresh wrapper, a panel for empty or failed
 * data, and shimmering skeleton placeholders. DataRefreshBox wraps the caller's refresh callback
 * in one guarded action that runs only while not loading. Both the pull gesture and an
 * accessibility custom action use that same guarded action. DataState and the skeletons take
 * colors, shapes and typography from MaterialTheme and sizes from RaldazaSpacing. Each skeleton
 * gets its moving gradient from the private shimmerBrush.
 */
package id.raldaza.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import id.raldaza.ui.theme.RaldazaMotion
import id.raldaza.ui.theme.RaldazaSpacing

/**
 * Membungkus daftar dengan aksi tarik-untuk-refresh yang konsisten.
 * [content] dijalankan di dalam [BoxWithConstraints].
 */
@Composable
fun DataRefreshBox(
    loading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit
) {
    // The state is kept across recompositions, and its distanceFraction decides below whether the
    // indicator is drawn.
    val state = rememberPullToRefreshState()
    // The lambda is keyed on loading and onRefresh, so it is rebuilt when either changes. Without
    // the keys it would keep an old loading value and the guard would stop working.
    val refreshAction = remember(loading, onRefresh) {
        {
            // Requests that arrive while a refresh is running are dropped, so repeated pulls or
            // accessibility actions cannot start duplicate loads.
            if (!loading) {
                onRefresh()
            }
        }
    }
    PullToRefreshBox(
        isRefreshing = loading,
        onRefresh = refreshAction,
        modifier = modifier.semantics {
            // Screen-reader users get a way to refresh without the pull gesture, and it goes
            // through the same guarded action.
            customActions = listOf(
                CustomAccessibilityAction("Perbarui data") {
                    refreshAction()
                    // The action reports itself as handled even when the guard skipped onRefresh.
                    true
                }
            )
        },
        state = state,
        indicator = {
            if (loading || state.distanceFraction > 0f) {
                // The indicator is composed only while loading or while the user is pulling
                // (distanceFraction above zero). At rest with no refresh, nothing is drawn.
                PullToRefreshDefaults.Indicator(
                    state = state,
                    isRefreshing = loading,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    ) {
        // The content fills the pull box, so the whole area responds to the gesture. The content
        // lambda also gets the constraints scope, so callers can size items from maxWidth or
        // maxHeight.
        BoxWithConstraints(Modifier.fillMaxSize(), content = content)
    }
}

/**
 * Status visual standar untuk data yang kosong atau gagal dimuat.
 */
@Composable
fun DataState(
    title: String,
    message: String,
    isOffline: Boolean = false,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    action: @Composable () -> Unit = {
        if (onRetry != null) {
            // The default action shows a retry button only when onRetry is given. With a null
            // onRetry and no custom action, nothing appears below the message. The heightIn
            // minimum keeps the button's touch target at RaldazaSpacing.action.
            FilledTonalButton(
                onClick = onRetry,
                modifier = Modifier.heightIn(min = RaldazaSpacing.action),
                shape = MaterialTheme.shapes.small
            ) {
                Text("Coba lagi")
            }
        }
    }
) {
    // The detailCover minimum height keeps the panel tall even for short text, and spacedBy with
    // CenterVertically centers the items within that height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RaldazaSpacing.detailCover)
            .padding(horizontal = RaldazaSpacing.md, vertical = RaldazaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isOffline switches both the container color and the icon to the error palette; otherwise
        // the primary palette is used.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (isOffline) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
        ) {
            Box(
                modifier = Modifier.size(RaldazaSpacing.record),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no description because the title and message below carry the
                // meaning.
                Icon(
                    imageVector = if (isOffline) Icons.Outlined.ErrorOutline else Icons.Outlined.Spa,
                    contentDescription = null,
                    modifier = Modifier.size(RaldazaSpacing.xxl),
                    tint = if (isOffline) {
                        MaterialTheme.colorScheme.onErrorContainer
                    } else {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    }
                )
            }
        }
        // The title is marked as a heading so screen readers can jump to it.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // The action comes last so it sits under the message.
        action()
    }
}

/**
 * Placeholder gambar dengan efek kilau selama foto dimuat.
 */
@Composable
fun ImageSkeleton(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size it sets applies before the background.
    // clearAndSetSemantics replaces the box's semantics with a single description.
    Box(
        modifier
            .background(shimmerBrush(), MaterialTheme.shapes.medium)
            .clearAndSetSemantics { contentDescription = "Memuat foto" }
    )
}

/**
 * Kartu placeholder dengan efek kilau selama data dimuat.
 */
@Composable
fun DataSkeleton(image: Boolean = false, compact: Boolean = false) {
    // One brush is shared by every block in the card, so all the blocks shimmer in step.
    val brush = shimmerBrush()
    val shape = MaterialTheme.shapes.large
    val card = MaterialTheme.colorScheme.surface
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                contentDescription = "Memuat data"
                liveRegion = LiveRegionMode.Polite
            },
        shape = shape,
        color = card
    ) {
        Column(Modifier.padding(RaldazaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // Variants: image plus not compact adds a full-width cover, and no image adds a square
            // leading thumbnail. Compact drops the trailing short bar. With image=true and
            // compact=true, the card has only the two text bars.
            if (image && !compact) {
                Box(Modifier.fillMaxWidth().height(RaldazaSpacing.plantCover).background(brush, MaterialTheme.shapes.medium))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
                if (!image) {
                    Box(Modifier.size(RaldazaSpacing.touch).background(brush, MaterialTheme.shapes.medium))
                }
                // weight(1f) gives the text column the width left after the thumbnail, and the
                // bars' fractions are taken of that width.
                Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm), modifier = Modifier.weight(1f)) {
                    Box(Modifier.fillMaxWidth(0.65f).height(RaldazaSpacing.icon).background(brush, MaterialTheme.shapes.small))
                    Box(Modifier.fillMaxWidth(0.9f).height(RaldazaSpacing.lg).background(brush, MaterialTheme.shapes.small))
                }
            }
            if (!compact) {
                Box(Modifier.fillMaxWidth(0.5f).height(RaldazaSpacing.lg).background(brush, MaterialTheme.shapes.small))
            }
        }
    }
}

/**
 * Returns a diagonal gradient that sweeps across an area detailCover wide, for one frame of a
 * repeating animation.
 */
@Composable
private fun shimmerBrush(): Brush {
    // Each call creates its own transition, so separate skeletons are not synchronized with one
    // another.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // progress runs linearly from 0 to 1 over skeletonMillis and then restarts from 0.
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = RaldazaMotion.skeletonMillis, easing = LinearEasing)),
        label = "shimmer"
    )
    // The width is converted to pixels because Offset takes pixel values.
    val width = with(LocalDensity.current) { RaldazaSpacing.detailCover.toPx() }
    // The band moves from x = progress*2w - w to x = progress*2w. With w=200px, progress 0 gives
    // -200 to 0, progress 0.5 gives 0 to 200, and progress 1 gives 200 to 400. The end y of w
    // makes the band diagonal, and beyond its ends the edge color surfaceVariant continues.
    return Brush.linearGradient(
        colors = listOf(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.surfaceVariant
        ),
        start = Offset(progress.value * width * 2 - width, 0f),
        end = Offset(progress.value * width * 2, width)
    )
}
