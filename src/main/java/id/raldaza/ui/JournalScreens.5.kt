package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

// The GardenCard composable draws an outlined card with an artwork slot, a title and subtitle,
// and a footer action row.
@Composable
private fun GardenCard(title: String, subtitle: String, action: String, onClick: () -> Unit, artwork: @Composable () -> Unit) {
    // The whole card takes the click, so the footer row below is only a visual cue with no handler
    // of its own.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.outlinedCardColors(containerColor = RaldazaPalette.surface),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.line),
    ) {
        Row(
            modifier = Modifier.padding(RaldazaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        ) {
            Box(
                modifier = Modifier
                    .size(RaldazaSpacing.touch + RaldazaSpacing.xl)
                    .clip(MaterialTheme.shapes.large)
                    .background(RaldazaPalette.successSubtle),
                contentAlignment = Alignment.Center,
            ) { artwork() }
            // Weight gives the text whatever width the artwork leaves, so long titles wrap instead
            // of squeezing it.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = RaldazaPalette.mutedStrong)
            }
        }
        // Background comes before padding so the tint fills the padded area, and heightIn before
        // padding makes the touch minimum include the vertical padding.
        Row(
            modifier = Modifier.fillMaxWidth().background(RaldazaPalette.primarySubtle).heightIn(min = RaldazaSpacing.touch).padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        ) {
            // Weight pushes the arrow to the trailing edge.
            Text(action, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = RaldazaPalette.primary)
            // The arrow mirrors in right-to-left layouts and has no description because the action
            // text already says what it leads to.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.badgeIcon), tint = RaldazaPalette.primary)
        }
    }
}
