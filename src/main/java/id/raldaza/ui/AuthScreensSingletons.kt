/*
 * Holds the icon and label lambdas used for lock, phone and back controls and for a logout
 * confirmation. Each one is stored once as a top-level value.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null description marks the icon as decorative. It is drawn at 20 dp, while the phone icon
 * below uses 22 dp.
 */
internal val AuthScreensLockIcon: (@Composable () -> Unit) = {

    Icon(

        Icons.Outlined.Lock,

        null,

        Modifier.size(20.dp),

    )

}

internal val AuthScreensPhoneIcon: (@Composable () -> Unit) = {

    Icon(

        Icons.Outlined.Phone,

        null,

        Modifier.size(22.dp),

    )

}

/**
 * This is the only icon here with a content description, so screen readers announce "Kembali".
 * With no size modifier, Icon's default size applies.
 */
internal val AuthScreensBackIcon: (@Composable () -> Unit) = {

    Icon(

        Icons.AutoMirrored.Outlined.ArrowBack,

        "Kembali",

    )

}

internal val AuthScreensStayInAppButtonLabel: (@Composable RowScope.() -> Unit) = {

    Text("Tetap di aplikasi")

}

/**
 * The tint is read from the surrounding theme's error color each time this composes.
 */
internal val AuthScreensLogoutIcon: (@Composable () -> Unit) = {

    Icon(

        Icons.AutoMirrored.Outlined.Logout,

        null,

        tint = MaterialTheme.colorScheme.error,

    )

}

internal val AuthScreensLogoutDialogTitle: (@Composable () -> Unit) = {

    Text(

        "Keluar dari aplikasi?",

        style = MaterialTheme.typography.titleLarge,

    )

}
