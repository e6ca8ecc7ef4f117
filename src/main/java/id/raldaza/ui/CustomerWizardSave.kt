/*
 * Saves a wizard draft as a field, farmer or planting through the controller, with the kind
 * deciding which. On success it reports the resulting id. On failure it maps server validation
 * errors back onto wizard state. A field save stores its created id in savedFieldIdState so that a
 * later call passes that id. A photo upload runs only after a successful field save. Failures
 * rekey errors to wizard field names, then move the step, block editor and save message to where
 * the user can act on them.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState
import id.raldaza.api.FarmerBody
import id.raldaza.api.FieldBody
import id.raldaza.api.PlantingBody
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerDraft
import id.raldaza.customer.plantingErrorStep

internal suspend fun customerWizardSave(
    id: Long?,
    kind: String,
    controller: CustomerController,
    onSaved: (Long?) -> Unit,
    last: Int,
    savedFieldIdState: MutableState<Long?>,
    draftState: MutableState<CustomerDraft>,
    passwordState: MutableState<String>,
    confirmationState: MutableState<String>,
    photoBytesState: MutableState<ByteArray?>,
    errorsState: MutableState<Map<String, String>>,
    stepState: MutableState<Int>,
    configuringBlocksState: MutableState<Boolean>,
    activeBlockState: MutableState<String?>,
    saveErrorState: MutableState<String?>,
) {
    val savedFieldId = savedFieldIdState.value
    val draft = draftState.value
    // Starts from the remembered field id or the given id; the field and farmer callbacks
    // overwrite it with the id the controller reports, while plantings keep the starting value.
    var resolvedId = savedFieldId ?: id
    var saved = when (kind) {
        "fields" -> controller.saveField(
            FieldBody(
                name = draft.name.trim(),
                adm4_code = draft.village,
                lat = draft.latitude.toDouble(),
                lng = draft.longitude.toDouble(),
                description = draft.description,
            ),
            id = savedFieldId ?: id,
            onSaved = { createdId ->
                resolvedId = createdId
                savedFieldIdState.value = createdId
            },
        )
        "farmers" -> controller.saveFarmer(
            FarmerBody(
                name = draft.name.trim(),
                phone = draft.phone.trim(),
                password = passwordState.value.takeIf { it.isNotEmpty() },
                // The confirmation is only sent when a password was entered.
                password_confirmation = confirmationState.value.takeIf { passwordState.value.isNotEmpty() },
            ),
            id = id,
            onSaved = { farmerId -> resolvedId = farmerId },
        )
        else -> if (id == null) {
            // Without an id the whole draft is saved as a planting group; with an id a single
            // planting is saved.
            controller.savePlantingGroup(draft.groupBody())
        } else {
            // singleOrNull gives null for zero or several blocks, so area, fertilizers and notes
            // then fall back to draft values or null.
            val block = draft.blocks.singleOrNull()
            // reporter, fieldId and cropId must be numeric text, since toLong throws otherwise; an
            // interval of "0" or "abc" is sent as 1, "7" as 7.
            controller.savePlanting(
                PlantingBody(
                    farmer_id = draft.reporter.toLong(),
                    field_id = draft.fieldId.toLong(),
                    crop_type_id = draft.cropId.toLong(),
                    category = draft.category,
                    start_date = draft.startDate.takeIf { it.isNotBlank() },
                    report_interval_days = draft.interval.toIntOrNull()?.takeIf { it in 1..65535 } ?: 1,
                    name = draft.name.trim(),
                    treatment = draft.treatment.takeIf { draft.category == "custom" },
                    notes = (block?.description ?: draft.description).ifBlank { null },
                    harvest_days = draft.harvestDays.toIntOrNull(),
                    journal = true,
                    area_m2 = block?.area,
                    preparation_fertilizers = block?.fertilizers?.map { it.body() },
                ),
                id = id,
            )
        }
    }
    // The upload's result replaces saved, so a failed upload takes the error path even though
    // savedFieldIdState already holds the new id.
    if (saved && kind == "fields") photoBytesState.value?.let { resolvedId?.let { savedId -> saved = controller.saveFieldPhoto(savedId, it) } }
    if (saved) onSaved(resolvedId) else {
        // Validation and error are read from the controller state left by the failed call.
        val state = controller.state.value
        // Maps server-side input names to the wizard's field keys.
        val fieldByInput = mapOf("adm4_code" to "village", "lat" to "latitude", "lng" to "longitude", "field_id" to "fieldId", "crop_type_id" to "cropId", "farmer_id" to "reporter", "start_date" to "startDate", "report_interval_days" to "interval", "password_confirmation" to "confirmation", "harvest_days" to "harvestDays", "notes" to "description")
        // For example "lat" → ["must be numeric"] becomes "latitude" → "must be numeric"; an empty
        // message list becomes "".
        errorsState.value = state.validation.mapKeys { fieldByInput[it.key] ?: it.key }.mapValues { it.value.firstOrNull() ?: "" }
        // Name and description live on the first step, so such errors send the user back there.
        if (kind == "fields" && errorsState.value.keys.any { key -> key in setOf("name", "description") }) stepState.value = 0
        if (kind == "plantings") {
            stepState.value = plantingErrorStep(errorsState.value.keys)
            // For a key like "blocks.1.area" the index 1 selects that block's type as active; a
            // missing or out-of-range index leaves the active block unchanged.
            if (stepState.value == 2 && draftState.value.blocks.isNotEmpty()) { configuringBlocksState.value = true; errorsState.value.keys.firstOrNull { it.startsWith("blocks.") }?.split('.')?.getOrNull(1)?.toIntOrNull()?.let { draftState.value.blocks.getOrNull(it) }?.let { activeBlockState.value = it.type } }
        }
        // Name or phone errors go to step 0, no errors to the last step, any other error to step
        // 1.
        if (kind == "farmers") stepState.value = when { errorsState.value.keys.any { it in setOf("name", "phone") } -> 0; errorsState.value.isEmpty() -> last; else -> 1 }
        // Without a controller error a fixed Indonesian fallback message is shown.
        saveErrorState.value = state.error ?: "Belum berhasil disimpan. Periksa koneksi lalu coba lagi."
    }
}
