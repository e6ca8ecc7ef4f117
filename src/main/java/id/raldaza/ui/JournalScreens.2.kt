package id.raldaza.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.raldaza.api.Planting
import id.raldaza.customer.CustomerController
import id.raldaza.plantings.PlantingsState
import id.raldaza.ui.theme.RaldazaPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFieldHomeLong(s: MutableState<Long?>): Long? = s.value

private fun readFieldHomeText(s: MutableState<String>): String = s.value

private fun readFieldHomeToggle(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeToggle(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeFlag(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeFlag(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeInput(s: MutableState<String>): String = s.value

private fun readFieldHomeDialog(s: MutableState<Boolean>): Boolean = s.value

private fun writeFieldHomeDialog(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun onCoverPicked(
    lastFarmId: Long?,
    coverError: MutableState<String?>,
    scope: CoroutineScope,
    controller: CustomerController,
    bytes: ByteArray,
) {
    coverError.value = null
    // With no selected farm the picked bytes are dropped and nothing is launched, yet the earlier
    // error is still cleared.
    lastFarmId?.let { farmId -> scope.launch { chooseCover(controller, farmId, bytes) } }
}

private fun confirmOrDismiss(
    imageMissing: Boolean,
    onNavigateFarm: (Long?) -> Unit,
    showImageRequired: MutableState<Boolean>,
) {
    // A missing image only hides the image-required prompt and keeps the user on the screen;
    // navigation happens only once an image exists.
    if (imageMissing) writeFieldHomeFlag(showImageRequired, false) else onNavigateFarm(null)
}

// Customers see only the plantings of the selected farm; otherwise the given list is counted.
@Composable
private fun ColumnScope.plantingCountHeader(isCustomer: Boolean, ps: PlantingsState, plantings: List<Planting>, lastFarmId: Long?) {
    val count = if (isCustomer) ps.plantings.count { it.field.id == lastFarmId } else plantings.size
    Text("$count tanaman", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
}

internal fun writeFieldHomeSaving(s: MutableState<Boolean>, value: Boolean) {
    s.value = value
}

private fun readFieldHomeSaving(s: MutableState<Boolean>): Boolean = s.value

private fun onSaveClicked(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    controller: CustomerController,
    onDone: () -> Unit,
) {
    // Set before launching so the saving state shows at once. The same state object is passed to
    // saveCustomer, which owns it from here.
    writeFieldHomeSaving(saving, true)
    scope.launch { saveCustomer(controller, onDone, saving) }
}
