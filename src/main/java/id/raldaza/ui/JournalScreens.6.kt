package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import id.raldaza.api.Report
import id.raldaza.api.StorageClient
import id.raldaza.plantings.formatReportDate
import id.raldaza.plantings.journalDay
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Journal photo card: a thumbnail with an expand badge; tapping it opens the full-size photo dialog.
@Composable fun JournalImage(
    url: String,
    storage: StorageClient,
    description: String = "Foto perkembangan tanaman",
    fixedHeight: Dp? = null,
) {
    // Keyed on url so the dialog starts closed again when the card is reused for a different
    // photo.
    var showFullscreen by remember(url) { mutableStateOf(false) }
    val shape = MaterialTheme.shapes.large
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fixedHeight != null) Modifier.height(fixedHeight) else Modifier.aspectRatio(4f / 3f))
            .clip(shape)
            .background(RaldazaPalette.primarySubtle)
            .clickable(onClickLabel = "Buka foto utuh") { showFullscreen = true },
        contentAlignment = Alignment.Center,
    ) {
        ReportThumbnail(url, storage, description)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(RaldazaSpacing.sm)
                .clip(MaterialTheme.shapes.small)
                .background(RaldazaPalette.surface)
                .padding(RaldazaSpacing.sm),
        ) {
            // The icon is decorative because the enclosing clickable already carries the action
            // label.
            Icon(Icons.Rounded.OpenInFull, contentDescription = null, modifier = Modifier.size(RaldazaSpacing.chipIcon), tint = RaldazaPalette.primary)
        }
    }
    if (showFullscreen) ReportPhotoDialog(url, storage) { showFullscreen = false }
}

// Formats the report's journal day, appending the local recording time when a timezone is known.
fun journalDate(report: Report, timezone: String?): String = try {
        // A malformed timestamp or unknown zone id only drops the time suffix. It does not fall
        // through to the "not available" text.
        val localTime: LocalDateTime? = runCatching {
            report.recorded_at?.let { timestamp ->
                timezone?.let { Instant.parse(timestamp).toLocalDateTime(TimeZone.of(it)) }
            }
        }.getOrNull()
        // A missing journal day throws here, and the outer catch turns that into the fallback
        // label.
        val displayDate = requireNotNull(journalDay(report, timezone)).toString()
        // Keeps only the text after the first ", ". If there is no ", ", the whole formatted date
        // is kept.
        val baseLabel = formatReportDate(displayDate).substringAfter(", ")
        // Hour and minute are zero-padded, so 7:05 shows as "07:05".
        if (localTime != null) {
            "$baseLabel · ${localTime.hour.toString().padStart(2, '0')}:${localTime.minute.toString().padStart(2, '0')}"
        } else baseLabel
    } catch (_: Throwable) {
        "Tanggal belum tersedia"
    }
