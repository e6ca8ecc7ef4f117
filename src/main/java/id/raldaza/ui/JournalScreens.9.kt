package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import id.raldaza.api.Planting
import id.raldaza.api.StorageClient
import id.raldaza.plantings.PlantingsState
import id.raldaza.queue.QueueJob
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

internal fun getSelectedIds(state: MutableState<Set<String>>): Set<String> =
    state.value

private fun getDraftText(state: MutableState<String>): String =
    state.value

private fun isAddDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setAddDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

internal fun isEditDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setEditDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun isDeleteDialogOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean =
    state.value

fun setSheetOpen(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * The local flag is cleared before the callback, so the callback sees the dialog already closed.
 */
private fun onDismissAddDialog(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    setAddDialogOpen(state, false)
    function(false)
}

private fun getSearchText(state: MutableState<String>): String =
    state.value

private fun getNoteText(state: MutableState<String>): String =
    state.value

private fun onConfirmSheet(function: () -> Unit, state: MutableState<Boolean>) {
    setSheetOpen(state, true)
    function()
}

private fun LazyListScope.addJournalDetailItems(
    state: PlantingsState,
    planting: Planting?,
    canAddProgress: Boolean,
    pendingForPlanting: List<QueueJob>,
    onReportsRetry: () -> Unit,
    isAddDialogOpen: MutableState<Boolean>,
    draft: List<QueueJob>,
    noteText: String,
    onNoteTextChange: MutableState<String>,
    pendingPhotoUri: QueueJob?,
    onPendingPhotoUriChange: MutableState<String>,
    onPickPhoto: (String) -> Unit,
    onClearPhoto: (String) -> Unit,
    isEditDialogOpen: MutableState<Set<String>>,
    onAddReport: (Boolean) -> Unit,
    onCompareReports: () -> Unit,
    isDeleteDialogOpen: MutableState<Boolean>,
    onDeleteReport: (QueueJob) -> Unit,
    client: StorageClient,
    onLoadMoreReports: () -> Unit,
) {
    val detailError = state.detailError
    // The error card does not stop rendering, so cached detail or the skeleton still appears below
    // it.
    if (detailError != null) item {
        DataState(
            title = "Catatan belum diperbarui",
            message = detailError,
            true,
            onRetry = onReportsRetry,
        )
    }
    // Without a planting nothing below can render, so only a placeholder follows any error card.
    if (planting == null) {
        item { SkeletonCard() }
        return
    }

    // Composer section.
    if (isAddDialogOpen.value && canAddProgress) {
        // While the composer is open and progress may be added, it replaces the whole report list.
        item {
            journalDetailPlantingItem(planting, draft, isAddDialogOpen, noteText, state, onNoteTextChange, pendingPhotoUri, onPendingPhotoUriChange, onPickPhoto, onClearPhoto, isEditDialogOpen, onAddReport, onCompareReports, isDeleteDialogOpen)
        }
    } else {
        item {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
            ) {
                TreatmentLabel(planting.category, planting.treatment)
                Text(planting.crop_type.name, color = RaldazaPalette.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Offline-pending reports.
        if (state.reports.isEmpty() && !state.detailLoading && pendingForPlanting.isEmpty()) item {
            // Shown only when no synced reports exist, loading has finished and no queued jobs are
            // waiting for this planting.
            EmptyState(
                title = "Catatan baru di perangkat ini",
                message = "Belum ada catatan yang menunggu unggah untuk $PLOT_LABEL ini.",
            )
        }

        // The "pending-" prefix keeps these keys apart from synced report ids in the same lazy
        // list, since Compose rejects duplicate item keys.
        items(
            items = pendingForPlanting,
            key = { "pending-${it.uuid}" },
        ) { job -> JournalDetailPendingReportCard(job, onDeleteReport) }

        // Server-side synced reports (only shown when the server returned any).
        if (state.reports.isNotEmpty()) {
            item { SyncedSectionTitle() }
            val reports = state.reports
            // Report ids must be unique within the list because they serve as item keys.
            itemsIndexed(
                items = reports,
                key = { _, report -> report.id },
            ) { index, _ ->
                JournalDetailReportCard(index, reports, planting, client, isDeleteDialogOpen)
            }
            // Paging is offered only after at least one synced report has been shown.
            if (state.moreReports) item { journalDetailMoreButton(onLoadMoreReports, state) }

            // The milestone sits after all reports, so it appears only once the server has
            // returned some.
            item { PlantMilestoneStart(planting) }
        }
    }
}
