/*
 * Shows a modal bottom sheet that offers an app update whenever the API reports one, and keeps the
 * version policy fresh while the screen is resumed. The policy comes from the api's appVersion
 * flow, and updateAvailable and updateRequired on the same api decide whether the sheet appears
 * and whether it can be closed. An optional update can be dismissed per version code. A required
 * update blocks swipe, scrim and back dismissal and offers only the download button.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import id.raldaza.api.RaldazaApi
import id.raldaza.api.ApiFailure
import id.raldaza.api.AppVersionPolicy
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaTheme
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUpdateSheet(api: RaldazaApi) {
    val policy by api.appVersion.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Survives configuration changes and stores only the single version code the user dismissed. 0
    // means nothing is dismissed yet, and a newer latest_version_code makes the sheet show again.
    var dismissedVersion by rememberSaveable { mutableStateOf(0) }
    // Plain remember, so the error notice is lost when the activity is recreated.
    var openError by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // While resumed, refresh the version policy once and then poll it periodically.
    LaunchedEffect(api, lifecycle) {
        // The block is cancelled when the lifecycle leaves RESUMED and restarts on return, so
        // every resume triggers an immediate refresh. Only ApiFailure is swallowed, which keeps
        // one failed request from ending polling; any other exception propagates.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                api.refreshAppVersion()
            } catch (_: ApiFailure) {
            }
            // Ends only through cancellation, for example when the lifecycle drops below RESUMED.
            while (true) {
                delay(APP_VERSION_POLL_MS)
                try {
                    api.refreshAppVersion()
                } catch (_: ApiFailure) {
                }
            }
        }
    }

    val current: AppVersionPolicy = policy ?: return
    val required = api.updateRequired
    // A dismissal is honoured only for optional updates. With dismissedVersion = 42 and latest 42,
    // an optional sheet stays hidden, while a required update for 42 still shows.
    if (!api.updateAvailable ||
        (!required && dismissedVersion == current.latest_version_code)
    ) {
        return
    }

    RaldazaTheme {
        // Recreates the sheet state when the required flag or version changes, so
        // confirmValueChange captures the current required value.
        key(required, current.latest_version_code) {
            // When required, any transition to Hidden is rejected, so swiping and scrim taps
            // cannot close the sheet.
            val sheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = { state ->
                    !required || state != SheetValue.Hidden
                },
            )
            ModalBottomSheet(
                onDismissRequest = {
                    if (!required) {
                        // Dismissing an optional sheet records its version, and the early return
                        // above then hides it.
                        dismissedVersion = current.latest_version_code
                    }
                },
                sheetState = sheetState,
                dragHandle = if (!required) {
                    { BottomSheetDefaults.DragHandle() }
                } else {
                    // No drag handle is shown, since a required sheet cannot be dragged away.
                    null
                },
                properties = ModalBottomSheetProperties(
                    shouldDismissOnBackPress = !required,
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(RaldazaSpacing.gutter),
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (required) {
                            "Perbarui aplikasi untuk melanjutkan"
                        } else {
                            "Versi baru tersedia"
                        },
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        "Versi ${current.latest_version_name} tersedia. " +
                            "Unduh dan pasang APK dari website Contoh Nusantara.",
                    )
                    Text(
                        "Laporan yang belum terkirim dan sesi Anda tetap tersimpan.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Set only when the last download attempt threw, and cleared at the start of
                    // the next one.
                    if (openError) {
                        Text(
                            "Unduhan belum dapat dibuka. Coba lagi atau buka " +
                                "contohnusantara.example di browser.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Button(
                        onClick = {
                            openError = false
                            try {
                                // Any exception from openUri sets the error flag instead of
                                // crashing. The sheet stays open either way.
                                uriHandler.openUri(current.download_url)
                            } catch (_: Exception) {
                                openError = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = RaldazaSpacing.action),
                    ) {
                        Text("Unduh APK")
                    }
                    // Has the same effect as dismissing the sheet and is offered only for optional
                    // updates.
                    if (!required) {
                        TextButton(
                            onClick = { dismissedVersion = current.latest_version_code },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = RaldazaSpacing.touch),
                        ) {
                            Text("Nanti")
                        }
                    }
                }
            }
        }
    }
}

/**
 * 60,000 ms, so one refresh per minute while resumed.
 */
private const val APP_VERSION_POLL_MS = 60_000L
