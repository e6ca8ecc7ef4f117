package id.raldaza.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import id.raldaza.ui.theme.RaldazaPalette

// Shared composable lambdas used by PhotoViewer.
internal object ComposableSingletonsPhotoViewer {

    // Close icon of the photo viewer.
    internal val closePhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Tutup foto",
            tint = RaldazaPalette.ink
        )
    }

    // Content of the reset-zoom button.
    internal val resetZoomLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset zoom")
    }
}
