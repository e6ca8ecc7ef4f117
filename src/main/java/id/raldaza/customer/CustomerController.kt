/*
 * Keeps a customer's workspace (fields, farmers, plantings, crop types, regions) in a state flow
 * and ties it to the session it was loaded for. refresh loads everything through the API. Every
 * write goes through change, which marks the state busy, runs one API call and then reloads
 * through refresh. Each call first takes a snapshot of the session state and applies results only
 * while that session's epoch and session still match, so responses that arrive after the session
 * changes are dropped. A 401 response passes the snapshot's epoch to session.invalidate instead of
 * showing an error.
 */
package id.raldaza.customer

import id.raldaza.api.RaldazaApi
import id.raldaza.api.ApiFailure
import id.raldaza.api.CropType
import id.raldaza.api.CropTypeBody
import id.raldaza.api.Farmer
import id.raldaza.api.FarmerBody
import id.raldaza.api.FieldBody
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.PlantingBody
import id.raldaza.api.PlantingGroupBody
import id.raldaza.api.RegionChoice
import id.raldaza.session.SessionController
import id.raldaza.session.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.cancellation.CancellationException

class CustomerController(private val api: RaldazaApi, private val session: SessionController) {
    private val mutable = MutableStateFlow(CustomerState())
    val state: StateFlow<CustomerState> = mutable.asStateFlow()
    /**
     * Each refresh increments this counter and writes results only if no later refresh has
     * started, so of two overlapping loads only the newest is applied.
     */
    private var request = 0L

    /**
     * Compares both the epoch and the session object with the snapshot, so a new login in the same
     * epoch also counts as a change.
     */
    private fun current(snapshot: SessionState) = session.state.value.epoch == snapshot.epoch && session.state.value.session == snapshot.session

    suspend fun refresh() {
        val snapshot = session.state.value
        // Without a customer session, the state is reset to empty and the API is not called.
        val login = snapshot.session?.takeIf { it.user.role == "customer" } ?: run {
            mutable.value = CustomerState()
            return
        }
        // Results are only applied while this is still the latest load for the same session.
        val id = ++request
        val old = mutable.value
        // A different user or epoch starts from an empty busy state, so the earlier customer's
        // lists are never shown; the same owner keeps the old lists visible and only clears the
        // error.
        mutable.value = if (old.ownerId != login.user.id || old.epoch != snapshot.epoch) CustomerState(ownerId = login.user.id, epoch = snapshot.epoch, busy = true) else old.copy(busy = true, error = null)
        try {
            val fields = api.customerFields(login.token)
            val reference = api.customerReference(login.token)
            // The calls run in sequence, so a failure in any of them skips the assignment below
            // and no partial lists are applied.
            val farmers = if (reference.team_enabled) api.customerFarmers(login.token) else emptyList()
            val plantings = api.customerPlantings(login.token)
            if (current(snapshot) && request == id) mutable.value = CustomerState(ownerId = login.user.id, epoch = snapshot.epoch, fields = fields, farmers = farmers, plantings = plantings, crops = reference.crop_types, provinces = reference.regions, teamEnabled = reference.team_enabled)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
            if (current(snapshot) && request == id) {
                // A 401 clears the workspace; other failures keep the loaded lists and only set
                // the message.
                if (error.status == 401) {
                    mutable.value = CustomerState()
                    session.invalidate(snapshot.epoch)
                } else {
                    mutable.value = mutable.value.copy(error = error.message)
                }
            }
        } finally {
            // Only the latest load for the same session clears busy; a stale one leaves the flag
            // for the newer load.
            if (current(snapshot) && request == id) mutable.value = mutable.value.copy(busy = false)
        }
    }

    /**
     * Returns region choices under a parent without storing them in state; returns empty if the
     * call fails or the session changed meanwhile.
     */
    suspend fun regions(parent: String?): List<RegionChoice> {
        val snapshot = session.state.value
        val login = snapshot.session?.takeIf { it.user.role == "customer" } ?: return emptyList()
        return try {
            val reference = api.customerReference(login.token, parent)
            if (current(snapshot)) reference.regions else emptyList()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
            if (current(snapshot)) {
                if (error.status == 401) session.invalidate(snapshot.epoch) else mutable.value = mutable.value.copy(error = error.message)
            }
            emptyList()
        }
    }

    suspend fun saveField(body: FieldBody, id: Long? = null, onSaved: (Long) -> Unit = {}): Boolean {
        var created: ManagedField? = null
        // change only takes a Unit action, so the returned record is captured in a local variable.
        val saved = change { token -> created = api.saveField(token, body, id) }
        val field = created
        if (saved && field != null) {
            // Replaces the entry by id after change has already reloaded; the returned copy moves
            // to the end, e.g. ids [1,2,3] saved 2 gives [1,3,2].
            mutable.value = mutable.value.copy(fields = mutable.value.fields.filterNot { it.id == field.id } + field)
            onSaved(field.id)
        }
        return saved
    }

    suspend fun saveCropType(name: String, onSaved: (Long) -> Unit): Boolean {
        var created: CropType? = null
        val saved = change { token -> created = api.saveCropType(token, CropTypeBody(name.trim())) }
        val crop = created
        if (saved && crop != null) {
            mutable.value = mutable.value.copy(crops = mutable.value.crops.filterNot { it.id == crop.id } + crop)
            onSaved(crop.id)
        }
        return saved
    }

    suspend fun saveFarmer(body: FarmerBody, id: Long? = null, onSaved: (Long) -> Unit = {}): Boolean {
        var created: Farmer? = null
        val saved = change { token -> created = api.saveFarmer(token, body, id) }
        val farmer = created
        if (saved && farmer != null) {
            mutable.value = mutable.value.copy(farmers = mutable.value.farmers.filterNot { it.id == farmer.id } + farmer)
            onSaved(farmer.id)
        }
        return saved
    }

    /**
     * No local merge here; the result depends only on the reload inside change.
     */
    suspend fun savePlanting(body: PlantingBody, id: Long? = null) = change { token -> api.savePlanting(token, body, id) }
    suspend fun savePlantingGroup(body: PlantingGroupBody) = change { token -> api.createPlantingGroup(token, body) }

    fun descriptionSuggestions(kind: String, cropId: Long? = null, query: String = ""): List<DescriptionSuggestion> {
        val text = query.trim()
        // Queries shorter than two characters after trimming give no suggestions.
        if (text.length < 2) return emptyList()
        val snapshot = session.state.value
        val login = snapshot.session ?: return emptyList()
        val data = state.value
        if (login.user.role != "customer" || data.ownerId != login.user.id || data.epoch != snapshot.epoch) return emptyList()
        // sortedByDescending on a boolean puts plantings of the given crop first and keeps the
        // order otherwise.
        val values = if (kind == "fields") data.fields.mapNotNull { it.description } else data.plantings.sortedByDescending { it.crop_type_id == cropId }.mapNotNull { it.notes }
        // Groups case-insensitively in first-seen order and keeps three groups; "Wet soil", "wet
        // soil", "Dry" with query "so" give one suggestion "Wet soil" with count 2.
        return values.map { it.trim() }.filter { it.contains(text, ignoreCase = true) }.groupBy { it.lowercase() }.values.take(3).map { DescriptionSuggestion(it.first(), it.size) }
    }

    suspend fun saveFieldPhoto(id: Long, bytes: ByteArray) = change { token -> api.saveFieldPhoto(token, id, bytes) }
    suspend fun uploadFieldPhoto(id: Long, bytes: ByteArray) = saveFieldPhoto(id, bytes)
    suspend fun refreshWorkspace() = refresh()

    /**
     * kind is passed to the API as given; the overloads below use "fields" and "farmers".
     */
    suspend fun delete(kind: String, id: Long) = change { token -> api.deleteCustomerData(token, kind, id) }
    suspend fun delete(field: ManagedField) = delete("fields", field.id)
    suspend fun delete(farmer: Farmer) = delete("farmers", farmer.id)
    suspend fun deleteField(id: Long) = delete("fields", id)
    suspend fun changeStatus(id: Long, status: String, expected: String) = change { token -> api.changePlantingStatus(token, id, status, expected) }
    suspend fun update(planting: ManagedPlanting, status: String) = changeStatus(planting.id, status, planting.status)
    // The expected status is the one the loaded state holds; a planting it doesn't hold is not sent.
    suspend fun updatePlantingStatus(id: Long, status: String) = mutable.value.plantings.firstOrNull { it.id == id }?.let { update(it, status) } ?: false

    // Runs one write at a time, then reloads the data; true only if the session is still the same afterwards.
    private suspend fun change(action: suspend (String) -> Unit): Boolean {
        val snapshot = session.state.value
        val token = snapshot.session?.takeIf { it.user.role == "customer" }?.token ?: return false
        // A write is refused with false while a load or another write is busy, without calling the
        // API.
        if (mutable.value.busy) return false
        mutable.value = mutable.value.copy(busy = true, error = null, validation = emptyMap())
        // A reload failure is handled inside refresh, so the result is still true if the session
        // is unchanged; it is checked again because refresh suspends.
        return try { action(token); if (current(snapshot)) { refresh(); current(snapshot) } else false } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
            if (current(snapshot)) {
                // Other failures keep the per-field validation map from the error, which the start
                // of each write clears again.
                if (error.status == 401) session.invalidate(snapshot.epoch)
                else mutable.value = mutable.value.copy(error = error.message, validation = error.fields)
            }
            false
        } finally { if (current(snapshot)) mutable.value = mutable.value.copy(busy = false) }
    }
}
