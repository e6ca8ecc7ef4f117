/*
 * Builds sample screens from the shared components, each stored once as a composable lambda in
 * this singleton object so every reference gets the same instance. Slot lambdas with a ColumnScope
 * receiver are defined alongside the header or card lambdas that take them as their bottom or
 * content argument. The other entries stand alone and show each component in one or more states.
 * All callbacks are empty, so nothing happens on click.
 */
package id.raldaza.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

// Shared composable lambdas used by ComponentPreviews.
internal object ComposableSingletonsComponentPreviews {

    /**
     * The ColumnScope receiver lets this lambda be passed straight to the header's bottom slot,
     * with step 2 of a total of 5.
     */
    internal val headerStepProgress: @Composable ColumnScope.() -> Unit = {
        StepProgress(current = 2, total = 5)
    }

    /**
     * Sets both the action label and the back and action handlers, so this header shows every
     * optional part next to the shorter checkPhotoHeader.
     */
    internal val addPlantHeader: @Composable () -> Unit = {
        RaldazaTopHeader(
            title = "Tambah tanaman",
            onBack = {},
            actionLabel = "Batal",
            onAction = {},
            bottom = headerStepProgress
        )
    }

    /**
     * Uses the same chip text as standaloneContextChip. Two lambdas are needed because this one
     * has a ColumnScope receiver for the header slot and the other has none.
     */
    internal val headerContextChip: @Composable ColumnScope.() -> Unit = {
        ContextChip(text = "Jagung \u00b7 kebun")
    }

    internal val checkPhotoHeader: @Composable () -> Unit = {
        RaldazaTopHeader(
            title = "Periksa foto",
            onBack = {},
            bottom = headerContextChip
        )
    }

    internal val standaloneContextChip: @Composable () -> Unit = {
        ContextChip(text = "Jagung \u00b7 kebun")
    }

    /**
     * Sets only the required primary button, for comparison with sendReportActionBar, which sets
     * all three optional arguments.
     */
    internal val continueActionBar: @Composable () -> Unit = {
        BottomActionBar(
            primaryText = "Lanjut",
            onPrimaryClick = {}
        )
    }

    internal val sendReportActionBar: @Composable () -> Unit = {
        BottomActionBar(
            primaryText = "Kirim laporan",
            onPrimaryClick = {},
            secondaryText = "Ulangi",
            onSecondary = {},
            supportingText = "Laporan terkirim setelah tombol ditekan."
        )
    }

    internal val bannerTypesColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(RaldazaSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            // Draws one banner for each BannerType entry, so a new enum value appears here with no
            // edit. For a type named X, the message reads "Contoh banner X".
            BannerType.entries.forEach { type ->
                InfoBanner(
                    message = "Contoh banner " + type.name,
                    type = type
                )
            }
        }
    }

    /**
     * The dividers go only between rows. The last row has no onEdit, which shows a row without its
     * edit action.
     */
    internal val summaryRows: @Composable ColumnScope.() -> Unit = {
        SummaryRow(
            label = "Lahan",
            value = "kebun",
            onEdit = {}
        )
        SummaryDivider()
        SummaryRow(
            label = "Jenis tanaman",
            value = "Jagung",
            onEdit = {}
        )
        SummaryDivider()
        SummaryRow(
            label = "Pelapor",
            value = "Saya sendiri"
        )
    }

    /**
     * Padding goes on the card itself, and the shared summaryRows lambda fills its content.
     */
    internal val summaryCard: @Composable () -> Unit = {
        RaldazaCard(
            modifier = Modifier.padding(RaldazaSpacing.gutter),
            content = summaryRows
        )
    }

    internal val inputFieldStates: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(RaldazaSpacing.gutter),
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty value with a placeholder shows the unfilled state.
            RaldazaInputField(
                "",
                {},
                label = "Nama lahan",
                placeholder = "Contoh: kebun belakang"
            )
            // The error flag and message are passed directly, so the error state shows even with a
            // non-empty value.
            RaldazaInputField(
                "kebun",
                {},
                label = "Nama lahan",
                isError = true,
                errorMessage = "Nama lahan wajib diisi."
            )
        }
    }

    internal val cameraControls: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(RaldazaPalette.stepTodo),
            contentAlignment = Alignment.TopStart
        ) {
            // The scrim is drawn first, so the shutter row drawn after it sits on top.
            CameraScrim()
            Row(
                modifier = Modifier
                    .align(alignment = Alignment.BottomCenter)
                    .padding(RaldazaSpacing.xl),
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xl),
                verticalAlignment = Alignment.Top
            ) {
                ShutterButton(
                    onClick = {},
                    contentDescription = "Ambil foto"
                )
                // The recording = true variant is placed beside the normal button for comparison.
                ShutterButton(
                    onClick = {},
                    contentDescription = "Berhenti merekam",
                    recording = true
                )
            }
        }
    }
}
