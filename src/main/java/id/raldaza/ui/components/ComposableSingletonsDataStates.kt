package id.raldaza.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import id.raldaza.ui.theme.RaldazaSpacing

// Shared composable lambdas used by DataStates.
internal object ComposableSingletonsDataStates {

    // Content of the retry button.
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(RaldazaSpacing.icon)
        )
        Spacer(modifier = Modifier.width(RaldazaSpacing.sm))
        Text(text = "Coba lagi")
    }
}
