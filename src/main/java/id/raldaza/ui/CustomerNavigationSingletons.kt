package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.raldaza.ui.theme.RaldazaSpacing

/**
 * The Spacer keeps RaldazaSpacing.sm between icon and label. The icon has no description, so screen
 * readers announce only "Keluar".
 */
internal val CustomerNavigationLogoutButtonContent: (@Composable RowScope.() -> Unit) = {

    Icon(Icons.AutoMirrored.Outlined.Logout, null)

    Spacer(Modifier.width(RaldazaSpacing.sm))

    Text("Keluar", style = MaterialTheme.typography.titleSmall)

}
