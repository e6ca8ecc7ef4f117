package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.raldaza.api.Planting
import id.raldaza.api.Report
import id.raldaza.plantings.PlantingsState
import id.raldaza.plantings.ReportPresentation
import id.raldaza.queue.QueueJob
import id.raldaza.queue.QueuedPhoto
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

/**
 * Detail block of a journal entry.
 *
 * Flow: date + char counter → error/offline banners → text field
 * → attach row (Foto / Video) → thumbnail strip → video card → footer helper.
 */
@Composable
private fun JournalDetailItem(
    planting: Planting,
    reports: List<Report>,
    journalFormOpen: MutableState<Boolean>,
    journalNotice: String?,
    state: PlantingsState,
    caption: MutableState<String>,
    draft: QueueJob?,
    sending: MutableState<Boolean>,
    onSave: (String) -> Unit,
    onSubmit: (String) -> Unit,
    opening: MutableState<String?>,
    queuedPhoto: (QueuedPhoto) -> Unit,
    saved: () -> Unit,
    savedHint: MutableState<Boolean>,
) {
    // The resolved presentation supplies canTakePhoto, photoCount and errorReason for the rest of
    // this block.
    val report = ReportPresentation.resolve(planting, reports)
    val pending = isPending(journalFormOpen)
    // The instant is remembered with pending as its key, so it is taken again only when pending
    // changes. Other recompositions reuse it, which keeps the date label from shifting while the
    // user types.
    val now = androidx.compose.runtime.remember(pending) {
        kotlin.time.Clock.System.now()
    }
        val text = draftText(caption)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.extraLarge)
                .background(RaldazaPalette.surface)
                .border(RaldazaSpacing.border, RaldazaPalette.line, MaterialTheme.shapes.extraLarge)
                .padding(RaldazaSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
        ) {
            // Date + char counter row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This Report is built only to pass the planting's local_date and the remembered
                // instant into journalDate together with planting.timezone. Its zero id and empty
                // string fields come from here, not from a stored report.
                Text(
                    text = journalDate(
                        Report(
                            0,
                            "",
                            planting.local_date,
                            "",
                            created_at = now.toString(),
                        ),
                        planting.timezone,
                    ),
                    color = RaldazaPalette.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The limit of 1000 matches the take(1000) on the text field. The counter turns to
                // the warning colour from 950 characters, the last 50 before the cap.
                Text(
                    text = "${text.length}/1000",
                    color = if (text.length >= 950) RaldazaPalette.warning else RaldazaPalette.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Status banners.
            if (journalNotice != null) {
                // The journal notice and the report's errorReason are independent, so both error
                // banners can appear together, notice first.
                InfoBanner(
                    message = journalNotice,
                    type = BannerType.Error,
                )
            }
            report.errorReason?.let { reason ->
                InfoBanner(message = reason, type = BannerType.Error)
            }
            // This banner shows whenever the detail came from cache, even if there is no draft.
            if (state.detailFromCache) {
                InfoBanner(
                    message = "Offline. Teks dan foto masuk antrean, lalu dikirim saat terhubung. Video tersedia saat online.",
                    type = BannerType.Info,
                )
            }

            // Input is cut to its first 1000 characters before it reaches the draft, so a
            // 1200-character paste keeps 1000. The counter above therefore never shows more than
            // 1000/1000.
            RaldazaInputField(
                value = text,
                onValueChange = {
                    setDraftText(caption, it.take(1000))
                },
                placeholder = "Ada cerita apa hari ini?",
                helper = "Daun baru, pemupukan, atau hal yang ingin diingat",
                singleLine = false,
                minLines = 4,
            )

            // ── Attach row: Foto / Video ──
            HorizontalDivider(color = RaldazaPalette.line)
            Text(
                text = "Tambahkan dokumentasi",
                color = RaldazaPalette.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            // This reads the queued draft, not the report. It only switches the video button's
            // fill and its "Video Siap ✓" label.
            val videoSet = draft?.video != null
            // The video button needs live detail (not detailFromCache), no busy send, and
            // planting.can_report. This matches the offline banner's note that video is available
            // only online. The photo button does not check detailFromCache, so photos can still be
            // added to the queue while offline.
            val editActive = !state.detailFromCache && !isBusy(sending) &&
                planting.can_report
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Photo button.
                OutlinedButton(
                    onClick = { onCameraClick(onSave, caption) },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = report.canTakePhoto && !isBusy(sending),
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (report.canTakePhoto) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                        containerColor = if (report.photoCount > 0) RaldazaPalette.primarySubtle else Color.Transparent,
                    ),
                    border = BorderStroke(1.dp, if (report.canTakePhoto) RaldazaPalette.primary else RaldazaPalette.outlineStrong),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PhotoCamera,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label shows a check once photoCount reaches 5. Whether the button is
                    // enabled still depends on report.canTakePhoto and the busy state, not on this
                    // count.
                    Text(
                        if (report.photoCount >= 5) "Foto (5/5) ✓" else "Foto (${report.photoCount}/5)",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Video button.
                OutlinedButton(
                    onClick = { onVideoClick(onSubmit, caption) },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                    enabled = editActive,
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (editActive) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                        containerColor = if (videoSet) RaldazaPalette.primarySubtle else Color.Transparent,
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (editActive) RaldazaPalette.primary else RaldazaPalette.outlineStrong,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Videocam,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        if (videoSet) "Video Siap ✓" else "Video",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // ── Thumbnail strip ──
            val thumbnails = draft?.photos.orEmpty()
            // The strip is left out when there is no draft or the draft has no photos.
            if (thumbnails.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                ) {
                    // This counts the draft's own photo list, which can differ from
                    // report.photoCount used on the photo button.
                    Text(
                        "Foto terlampir (${thumbnails.size}/5)",
                        color = RaldazaPalette.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The badge and accessibility labels use photo.sort rather than the list
                        // position. The strip keeps the order of the draft list.
                        thumbnails.forEach { photo ->
                            Box(
                                modifier = Modifier
                                    .size(88.dp)
                                    .clip(MaterialTheme.shapes.large)
                                    .border(1.dp, RaldazaPalette.line, MaterialTheme.shapes.large)
                                    .background(RaldazaPalette.primarySubtle)
                                    .clickable(
                                        onClickLabel = "Lihat foto ${photo.sort}",
                                    ) {
                                                    // Tapping a thumbnail only stores the photo's path
                                                    // in opening. Nothing in this block shows the full
                                                    // photo.
                                                    setPhotoPath(opening, photo.path)
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                LocalPhotoThumbnail(
                                    path = photo.path,
                                    contentDescription = "Foto draf ${photo.sort}",
                                )
                                // Sort badge — top-left corner.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopStart)
                                        .padding(4.dp)
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(RaldazaPalette.primary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        photo.sort.toString(),
                                        color = RaldazaPalette.surface,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                // Remove button — top-right corner.
                                    val thumbRemovable = !isBusy(sending)
                                // The remove control is disabled while isBusy(sending) is true, so
                                // the draft's photos cannot be removed during a send. The
                                // open-photo tap above stays enabled.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(RaldazaPalette.surface.copy(alpha = 0.9f))
                                        .clickable(
                                            enabled = thumbRemovable,
                                            onClickLabel = "Hapus foto ${photo.sort}",
                                        ) {
                                                    onRemovePhoto(queuedPhoto, photo)
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.Close,
                                        contentDescription = "Hapus foto ${photo.sort}",
                                        modifier = Modifier.size(14.dp),
                                        tint = RaldazaPalette.danger,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Video section ──
            val videoDraft = draft?.video
            // The video card appears only when the draft holds a video. It shares the same sending
            // state, so it follows the same busy state as the buttons above.
            if (videoDraft != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = RaldazaPalette.surfaceMuted,
                    border = BorderStroke(1.dp, RaldazaPalette.line),
                ) {
                    // VideoSection receives onSubmit, while the camera button passes onSave. The
                    // two attach paths hand different callbacks onward.
                    VideoSection(
                        video = videoDraft,
                        onSubmit = onSubmit,
                        caption = caption,
                        saved = saved,
                        savedHint = savedHint,
                        sending = sending,
                    )
                }
            }

            // This helper always shows at the bottom, whatever is attached.
            Text(
                "Cukup teks, foto, atau video. Tidak perlu semuanya.",
                color = RaldazaPalette.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
}
