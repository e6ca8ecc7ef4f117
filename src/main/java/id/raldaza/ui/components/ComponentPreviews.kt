/*
 * Shows each shared Raldaza UI component inside RaldazaTheme at a fixed 393dp width for the
 * Compose preview pane. Most previews pass empty lambdas, so taps do nothing. Only the input-field
 * preview keeps its own state, so typing into it updates the value.
 */
package id.raldaza.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaTheme

/**
 * The trailing lambda fills the header's extra slot. Here current equals total, so it shows the
 * last step, 3 of 3.
 */
@Preview(widthDp = 393) @Composable private fun TopHeaderStepPreview() = RaldazaTheme {
    RaldazaTopHeader(title = "Periksa Data", onBack = {}) { StepProgress(current = 3, total = 3) }
}

/**
 * Shows the same header with a chip in that slot instead of step progress.
 */
@Preview(widthDp = 393) @Composable private fun TopHeaderChipPreview() = RaldazaTheme {
    RaldazaTopHeader(title = "Sinkronisasi", onBack = {}) { ContextChip("Online") }
}

@Preview(widthDp = 393) @Composable private fun ContextChipPreview() = RaldazaTheme {
    ContextChip("Lokasi aktif: BKN 12 - Galengdowo")
}

@Preview(widthDp = 393) @Composable private fun BottomActionBarSinglePreview() = RaldazaTheme {
    BottomActionBar("Lihat hasil Ln & PF", {})
}

/**
 * Passing secondaryText together with onSecondary gives the two-action variant, compared with the
 * single-action one above.
 */
@Preview(widthDp = 393) @Composable private fun BottomActionBarDoublePreview() = RaldazaTheme {
    BottomActionBar(
        "Simpan offline & lanjut", {},
        secondaryText = "Simpan Draft", onSecondary = {},
    )
}

@Preview(widthDp = 393) @Composable private fun InfoBannerPreview() = RaldazaTheme {
    InfoBanner("Hasil berdasarkan data saat ini.", BannerType.Info)
}

@Preview(widthDp = 393) @Composable private fun SummaryRowPreview() = RaldazaTheme {
    Column { SummaryRow("Lokasi", "BKN 12 - Galengdowo"); SummaryRow("Foto", "3 foto (2 lewat batas) →") }
}

@Preview(widthDp = 393) @Composable private fun LabeledTextFieldPreview() = RaldazaTheme {
    // remember keeps the value across recompositions, and the callback writes each edit back, so
    // typed text stays visible in interactive preview.
    var text by remember { mutableStateOf("96") }
    RaldazaInputField(text, { text = it }, label = "Tinggi tanaman (cm)", helper = "Cukup kira-kira saat hujan")
}

@Preview(widthDp = 393) @Composable private fun CameraControlsPreview() = RaldazaTheme {
    // The full-size ink box gives the shutter a dark backdrop, and align places the button at the
    // bottom centre.
    Box(Modifier.fillMaxSize().background(RaldazaPalette.ink)) {
        ShutterButton(onClick = {}, contentDescription = "Ambil foto", modifier = Modifier.align(Alignment.BottomCenter))
    }
}
