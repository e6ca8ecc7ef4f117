package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import id.raldaza.ui.theme.RaldazaSpacing

private fun registerScreenName(name: MutableState<String>): String = name.value

private fun registerScreenPhone(phone: MutableState<String>): String = phone.value

private fun registerScreenPassword(password: MutableState<String>): String = password.value

private fun registerScreenStoreName(storeName: MutableState<String>): String = storeName.value

private fun registerScreenSubmit(
    onRegisterClick: (String, String, String, String) -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    storeName: MutableState<String>
) {
    // All four arguments are Strings, so the compiler cannot catch a swap; keep the order name,
    // phone, password, store name.
    onRegisterClick(
        registerScreenName(name),
        registerScreenPhone(phone),
        registerScreenPassword(password),
        registerScreenStoreName(storeName)
    )
}

/**
 * Options are pairs of the stored value and the text shown for it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerChoice(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        OutlinedButton(onClick = { query = ""; open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch).semantics { contentDescription = "Pilih " + label }) {
            // Shows the matching option's text; with no match it shows the "Pilih" prompt when the
            // value is empty, otherwise the raw value, so a value "b" missing from the options
            // still shows "b".
            Text(options.firstOrNull { it.first == value }?.second ?: if (value.isEmpty()) "Pilih " + label else value)
        }
    }
    // The sheet and its state exist only while open, so each opening starts fresh.
    if (open) {
        // Opens fully expanded, without a half-height stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { open = false }, sheetState = sheetState) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = RaldazaSpacing.md).padding(bottom = RaldazaSpacing.xl), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                // Closing first and then passing the stored value, not the shown text, means a
                // recomposition triggered by onSelect already sees the sheet closed.
                options.forEach { option -> TextButton(onClick = { open = false; onSelect(option.first) }, modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch)) { Text(option.second) } }
            }
        }
    }
}
