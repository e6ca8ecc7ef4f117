package id.raldaza.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

// Shared composable lambdas used by RaldazaRedesignComponents.
internal object ComposableSingletonsRaldazaRedesignComponents {

    // Back arrow icon for the top header.
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Kembali",
            tint = RaldazaPalette.surface
        )
    }

    // Content of the edit button.
    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = null,
            modifier = Modifier.size(RaldazaSpacing.lg)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Ubah", style = MaterialTheme.typography.labelMedium)
    }
}
