/*
 * Holds fixed pieces of journal UI as composable lambdas in a single object, so each one is
 * created once, when the object is first used, and callers reuse that same instance. Plain lambdas
 * fit icon or label slots. Lambdas with a LazyItemScope receiver can be passed as lazy list item
 * content. Lambdas with a RowScope receiver can be passed to button-style slots that lay out their
 * content in a Row. No state is shared, and the lambdas can be used in any order.
 */
package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Landscape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

// Static composable lambdas shared by the journal screens.
object ComposableSingletonsJournalScreens {
    internal val accountIcon =  @Composable { Icon(Icons.Outlined.PersonOutline, "Buka akun") }
    /**
     * Draws the loading placeholder for a lazy list; alternateLoadingSkeletonItem has the same
     * body but is a separate instance.
     */
    internal val fieldLoadingSkeletonItem: @Composable LazyItemScope.() -> Unit = { DataSkeleton() }
    internal val searchFieldsLabel =  @Composable { Text("Cari lahan") }
    /**
     * A null content description makes the icon invisible to screen readers, because the field
     * label next to it already names the action.
     */
    internal val searchIcon =  @Composable { Icon(Icons.Outlined.Search, null) }
    internal val startGardenJourneyItem: @Composable LazyItemScope.() -> Unit = { DataState("Mulai perjalanan kebunmu", "Tambahkan lahan terlebih dahulu, lalu tanaman yang ingin kamu catat.") }
    /**
     * Unlike the other icons, this one is drawn at artwork size and tinted with the primary
     * colour.
     */
    internal val fieldPlaceholderIcon =  @Composable { Icon(Icons.Rounded.Landscape, null, Modifier.size(RaldazaSpacing.artwork), RaldazaPalette.primary) }
    internal val resetSearchLabel: @Composable RowScope.() -> Unit = { Text("Reset pencarian") }
    internal val fieldReadyItem: @Composable LazyItemScope.() -> Unit = { DataState("Lahanmu siap", "Tambahkan tanaman pertama untuk mulai mencatat perkembangannya.") }
    internal val compareLabel: @Composable RowScope.() -> Unit = { Text("Bandingkan") }
    internal val addIcon =  @Composable { Icon(Icons.Rounded.Add, null) }
    internal val alternateLoadingSkeletonItem: @Composable LazyItemScope.() -> Unit = { DataSkeleton() }
    /**
     * Copying labelMedium keeps the theme's font size and changes only the colour and weight.
     */
    internal val editPhotoLabel: @Composable RowScope.() -> Unit = { Text("Ubah", style = MaterialTheme.typography.labelMedium.copy(color = RaldazaPalette.primary, fontWeight = FontWeight.Bold)) }
    internal val startPlantJourneyItem: @Composable LazyItemScope.() -> Unit = { DataState("Mulai perjalanan tanamanmu", "Foto, video, atau cerita singkat. Catat saat kamu ingin.") }
    internal val retrySendLabel: @Composable RowScope.() -> Unit = { Text("Coba kirim lagi") }
    /**
     * Marking the text as a heading lets accessibility services jump to the timeline section.
     */
    internal val growthTimelineHeading: @Composable LazyItemScope.() -> Unit = { Text("Linimasa Perkembangan", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge) }
    internal val viewPreviousEntriesLabel: @Composable RowScope.() -> Unit = { Text("Lihat catatan sebelumnya") }
    internal val closePlantInfoLabel: @Composable RowScope.() -> Unit = { Text("Tutup info tanaman") }
    internal val growthVideoRow =  @Composable {
        Row(
            Modifier.padding(RaldazaSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of the modifiers matters: size is set before clip, and clip comes before
            // background, so the primary fill is painted as a 40dp circle rather than a square.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(RaldazaPalette.primary),
                contentAlignment = Alignment.Center,
            ) {
                        // Tinting with the surface colour makes the play icon stand out against
                        // the primary-coloured circle.
                        Icon(
                            Icons.Outlined.PlayArrow,
                            "Putar video",
                            Modifier.size(RaldazaSpacing.icon),
                            tint = RaldazaPalette.surface,
                        )
            }
            // Weight is available only inside the Row's scope; it gives the text column all the
            // width left after the circle and the spacing.
            Column(Modifier.weight(1f)) {
                Text("Video Perkembangan", style = MaterialTheme.typography.titleSmall, color = RaldazaPalette.ink)
                Text("Ketuk untuk memutar video", style = MaterialTheme.typography.bodySmall, color = RaldazaPalette.muted)
            }
        }
    }
}
