package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import id.raldaza.api.ManagedField
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.FieldHomeScreen_lambda_0_31_3_4_0_0_0_0(
    errorMessage: String,
    scope: CoroutineScope,
    controller: CustomerController,
) {
    DataState(
        title = "Data kebun belum diperbarui",
        message = errorMessage,
        true,
        onRetry = remember(scope, controller) {
            fun() {
                // The refresh runs in the caller's scope and is cancelled with it.
                scope.launch { controller.refresh() }
            }
        },
    )
}

@Composable
private fun LazyItemScope.FieldHomeScreen_lambda_0_31_3_4_0_0_12(
    detailsExpanded: MutableState<Boolean>,
    field: ManagedField,
    onChangePhoto: () -> Unit,
    customerState: CustomerState,
    client: StorageClient,
    uploadingState: MutableState<Boolean>,
    photoErrorState: MutableState<String?>,
) {
    TextButton(
        onClick = remember(detailsExpanded) {
            fun() {
                FieldHomeScreen_lambda_0_11(
                    detailsExpanded,
                    !FieldHomeScreen_lambda_0_10(detailsExpanded),
                )
            }
        },
    ) {
        Text(if (FieldHomeScreen_lambda_0_10(detailsExpanded)) "Tutup detail lahan" else "Detail lahan")
    }
    if (FieldHomeScreen_lambda_0_10(detailsExpanded)) {
        Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            // Each optional detail is shown only when present.
            field.photo_url?.let { JournalImage(it, client, description = "Foto ${field.name}") }
            field.description?.let { Text(it) }
            field.village_name?.let { Text(it, color = RaldazaPalette.mutedStrong) }
            TextButton(
                onClick = onChangePhoto,
                enabled = !customerState.busy && !FieldHomeScreen_lambda_0_23(uploadingState),
            ) {
                Text(
                    if (field.photo_url == null) {
                        "Tambah foto lahan"
                    } else {
                        "Ganti foto lahan"
                    },
                )
            }
            FieldHomeScreen_lambda_0_7(photoErrorState)?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

// Without a planting id the target is the field list, otherwise the planting.
private fun FieldHomeScreen_lambda_0_31_3_7_0(
    navigate: (String, Long?) -> Unit,
    plantingId: Long?,
) {
    navigate(if (plantingId == null) "fields" else "plantings", plantingId)
}

/**
 * "organic" and "booster" ignore treatment; any other category shows treatment, e.g. ("other",
 * null) gives "Perlakuan lainnya".
 */
fun treatmentName(category: String, treatment: String?): String =
    when (category) {
        "organic" -> "Organik"
        "booster" -> "Booster"
        else -> treatment ?: "Perlakuan lainnya"
    }
