package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.raldaza.api.Planting
import id.raldaza.plantings.formatReportDate
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

/** Timeline node: "Mulai Ditanam" — the planting's start point. */
@Composable
private fun PlantMilestoneStart(p: Planting) {
    // IntrinsicSize.Min sizes the row to its tallest child, the card, so the connector column's
    // fillMaxHeight takes the card's height rather than an unbounded one.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        Box(
            // Short connector line from the top of the column down to the dot.
            Modifier.width(32.dp).fillMaxHeight().drawBehind {
                // 14dp is the 4dp top padding plus half of the 20dp dot, so the line stops at the
                // dot's centre. The dot is a child and is drawn over it.
                drawLine(RaldazaPalette.line,
                    Offset(size.width / 2f, 0f), Offset(size.width / 2f, 14.dp.toPx()), strokeWidth = 2.5.dp.toPx())
            },
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                Modifier.padding(top = 4.dp).size(20.dp).clip(CircleShape).background(RaldazaPalette.chipMint)
                    .border(2.dp, RaldazaPalette.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Eco, null, tint = RaldazaPalette.primary, modifier = Modifier.size(12.dp)) }
        }
        Spacer(Modifier.width(RaldazaSpacing.sm))
        // The bottom padding sits outside the clipped card, leaving a gap before the next node.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = RaldazaSpacing.lg).clip(MaterialTheme.shapes.large)
                .background(RaldazaPalette.surfaceMuted).border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large).padding(RaldazaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("Mulai Ditanam", style = MaterialTheme.typography.titleSmall.copy(color = RaldazaPalette.primary, fontWeight = FontWeight.Bold))
            // Without a start date the date line is left out, and the card shows only the title
            // and crop line.
            p.start_date?.let { d ->
                // Falls back to the raw date if formatting fails.
                Text(runCatching { formatReportDate(d).substringAfter(", ") }.getOrDefault(d), color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
            }
            Text("${p.crop_type.name} · ${treatmentName(p.category, p.treatment)}", color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall)
        }
    }
}
