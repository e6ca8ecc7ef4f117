package id.raldaza.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerState

// Dropdown menu content for the managed card and a set of small state-update helpers
// used by the registration, choice and workspace screens.
// Optional actions are only listed when a handler is given; every item closes the menu first.
@Composable
private fun ColumnScope.ManagedCardDropdownContent(
    onPlantE: (() -> Unit)?,
    onWorkersE: (() -> Unit)?,
    onWorkersX: () -> Unit,
    onAiX: () -> Unit,
    ddMenu: MutableState<Boolean>,
) {
    if (onPlantE != null) {
        DropdownMenuItem(
            text = { Text("Tandai tanam / panen / aksi") },
            onClick = { ddMenu.value = false; onPlantE() },
        )
    }
    
    // Always listed, between the two optional items, so the order stays plant action, risk
    // incident, workers, exit whichever handlers are present.
    DropdownMenuItem(
        text = { Text("Isi insiden risiko lapangan") },
        onClick = { ddMenu.value = false; onAiX() },
    )
    
    if (onWorkersE != null) {
        DropdownMenuItem(
            text = { Text("Kelola pekerja & jam (operasional)") },
            onClick = { ddMenu.value = false; onWorkersE() },
        )
    }
    // Always listed and always last, so leaving the managed land is reachable even when both
    // optional handlers are null.
    DropdownMenuItem(
        text = { Text("Keluar dari lahan terkelola ini") },
        onClick = { ddMenu.value = false; onWorkersX() },
    )
}

/**
 * Each helper replaces the whole value with no checks; readers of the state see the new text on
 * their next recomposition.
 */
private fun updateRegisterText2(state: MutableState<String>, nxt: String) { state.value = nxt }
private fun updateRegisterText5(state: MutableState<String>, nxt: String) { state.value = nxt }
private fun updateRegisterText8(state: MutableState<String>, nxt: String) { state.value = nxt }
private fun updateRegisterText11(state: MutableState<String>, nxt: String) { state.value = nxt }
private fun updateCustomerChoice(state: MutableState<String>, next: String) { state.value = next }
/**
 * Reading during composition subscribes the caller to later changes of this state.
 */
private fun readCustomerWorkspaceState(state: State<CustomerState>): CustomerState = state.value
private fun updateWorkspaceText4(state: MutableState<String>, nxt: String) { state.value = nxt }
/**
 * Null is stored as given, with no check.
 */
internal fun updateWorkspaceLong10(state: MutableState<Long?>, nxt: Long?) { state.value = nxt }
internal fun updateWorkspaceLong13(state: MutableState<Long?>, nxt: Long?) { state.value = nxt }
internal fun updateWorkspacePlanting16(state: MutableState<ManagedPlanting?>, nxt: ManagedPlanting?) { state.value = nxt }
