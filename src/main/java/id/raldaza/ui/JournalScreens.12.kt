package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.api.StorageClient
import id.raldaza.plantings.journalAge
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

@Composable
internal fun GrowthTimelineItem(
  report: Report,
  planting: Planting,
  client: StorageClient,
  isLatest: Boolean,
  onVideo: (String) -> Unit,
) {
  // A non-empty photo_urls list wins. Otherwise the single photo_url is used, and an empty list
  // results when both are absent.
  val photos = report.photo_urls.ifEmpty { listOfNotNull(report.photo_url) }
  val age = journalAge(report, planting.start_date, planting.timezone)
  // Expansion is keyed by report id and saved across recreation. A reused slot showing another
  // report starts collapsed.
  var expanded by rememberSaveable(report.id) { mutableStateOf(false) }
  // Overflow is only remembered, not saved. It is measured again from text layout after
  // recreation.
  var overflowing by remember(report.id) { mutableStateOf(false) }

  // The Min intrinsic height lets the rail's fillMaxHeight take the card's measured height.
  // Without it the rail has no height to draw against.
  Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
    // Timeline rail: a vertical line that starts below the marker on the latest entry
    // and runs past the card into the next one.
    Box(
      modifier = Modifier
        .width(32.dp)
        .fillMaxHeight()
        .drawBehind {
          val x = size.width / 2f
          val strokeWidth = 2.5.dp.toPx()
          // Both markers are centred 14dp down (4dp padding + 20dp / 2, or 7dp + 14dp / 2), so on
          // the latest entry the line begins under the marker's centre and nothing shows above it.
          val startY = if (isLatest) 14.dp.toPx() else 0f
          // This draws 16dp past the row's own bottom. The overhang is what joins this rail to the
          // next item's rail.
          val endY = size.height + 16.dp.toPx()
          drawLine(
            color = RaldazaPalette.line,
            start = Offset(x, startY),
            end = Offset(x, endY),
            strokeWidth = strokeWidth,
          )
        },
      contentAlignment = Alignment.TopCenter,
    ) {
      if (isLatest) {
        Box(
          modifier = Modifier
            .padding(top = 4.dp)
            .size(20.dp)
            .clip(CircleShape)
            .background(RaldazaPalette.primary)
            .border(3.dp, RaldazaPalette.chipMint, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(RaldazaPalette.surface))
        }
      } else {
        Box(
          modifier = Modifier
            .padding(top = 7.dp)
            .size(14.dp)
            .clip(CircleShape)
            .background(RaldazaPalette.surface)
            .border(2.5.dp, RaldazaPalette.primary, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(RaldazaPalette.primary))
        }
      }
    }

    Spacer(Modifier.width(RaldazaSpacing.sm))

    Column(
      modifier = Modifier
        .weight(1f)
        .padding(bottom = RaldazaSpacing.lg)
        .clip(MaterialTheme.shapes.large)
        .background(RaldazaPalette.surface)
        .border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large)
        .padding(RaldazaSpacing.md),
      verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
          // When no age can be worked out, a generic label is shown instead of a day number.
          Text(
            text = if (age != null) "Hari ke-$age" else "Catatan",
            style = MaterialTheme.typography.titleMedium.copy(color = RaldazaPalette.primary, fontWeight = FontWeight.Bold),
          )
          report.condition?.let { condition ->
            Box(
              modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .background(RaldazaPalette.chipMint)
                .padding(horizontal = RaldazaSpacing.sm, vertical = 2.dp),
            ) {
              Text(condition, color = RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall)
            }
          }
        }
        Text(
          text = journalDate(report, planting.timezone),
          color = RaldazaPalette.muted,
          style = MaterialTheme.typography.bodySmall,
        )
      }

      // Overflow is only updated while collapsed. Once expanded, the note always fits, and
      // updating then would clear the flag.
      report.farmer_note?.takeIf(String::isNotBlank)?.let { note ->
        Text(
          text = note,
          color = RaldazaPalette.ink,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = if (expanded) Int.MAX_VALUE else 4,
          overflow = TextOverflow.Ellipsis,
          onTextLayout = { if (!expanded) overflowing = it.hasVisualOverflow },
        )
      }

      if (photos.isNotEmpty()) {
        if (photos.size == 1) {
          // A lone photo gets more height than grid cells (120dp). The latest entry uses the
          // larger detailCover height.
          JournalImage(photos[0], client, maxHeight = if (isLatest) RaldazaSpacing.detailCover else 200.dp)
        } else {
          // Collapsed cards show the first two photos. Expanded cards put all of them in one row,
          // each with equal weight, so 4 photos each get about a quarter of the width minus
          // spacing.
          val gridPhotos = if (expanded) photos else photos.take(2)
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
            verticalAlignment = Alignment.Top,
          ) {
            gridPhotos.forEach { photoUrl ->
              Box(modifier = Modifier.weight(1f)) {
                JournalImage(photoUrl, client, maxHeight = 120.dp)
              }
            }
          }
        }
      }

      report.video_url?.let { videoUrl ->
        Surface(
          onClick = { onVideo(videoUrl) },
          modifier = Modifier.fillMaxWidth().height(72.dp),
          shape = MaterialTheme.shapes.medium,
          color = RaldazaPalette.surfaceMuted,
          border = BorderStroke(1.dp, RaldazaPalette.line),
        ) {
          Row(
            modifier = Modifier.padding(RaldazaSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Rounded.PlayCircle, null, tint = RaldazaPalette.primary, modifier = Modifier.size(28.dp))
            Text("Tonton video laporan", color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold))
          }
        }
      }

      report.condition_note?.let { note ->
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(RaldazaPalette.primarySubtle)
            .padding(RaldazaSpacing.md),
        ) {
          Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            Icon(Icons.Rounded.Verified, null, tint = RaldazaPalette.primary, modifier = Modifier.size(RaldazaSpacing.badgeIcon))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text("Catatan Agronomis", color = RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
              Text(note, color = RaldazaPalette.ink, style = MaterialTheme.typography.bodySmall)
            }
          }
        }
      }

      val shouldOfferExpand = overflowing || photos.size > 2
      // The expanded check keeps the button visible so the card can be collapsed again, even if
      // nothing would overflow when collapsed.
      if (shouldOfferExpand || expanded) {
        TextButton(
          onClick = { expanded = !expanded },
          modifier = Modifier.align(Alignment.End),
        ) {
          Text(
            when {
              expanded -> "Ringkas catatan"
              // The photo count takes priority over "read more" when the note also overflows.
              photos.size > 2 -> "Lihat semua ${photos.size} foto"
              else -> "Baca selengkapnya"
            },
          )
        }
      }

      // Any value other than exactly "complete" shows the unsynced warning.
      if (report.upload_status != "complete") {
        Text(
          text = "Belum selesai disinkronkan",
          color = RaldazaPalette.warning,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}
