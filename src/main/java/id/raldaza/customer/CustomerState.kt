package id.raldaza.customer

import id.raldaza.api.CropType
import id.raldaza.api.Farmer
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.RegionChoice

// The customer portal's state: the owner's fields, farmers, plantings,
// the crop catalog and the available provinces.
data class CustomerState(
   val ownerId: Long? = null,
   // The session epoch the state was loaded under.
   val epoch: Long = -1,
   val busy: Boolean = false,
   val error: String? = null,
   val fields: List<ManagedField> = emptyList(),
   val farmers: List<Farmer> = emptyList(),
   val plantings: List<ManagedPlanting> = emptyList(),
   val crops: List<CropType> = emptyList(),
   val provinces: List<RegionChoice> = emptyList(),
   // Validation messages keyed by field.
   val validation: Map<String, List<String>> = emptyMap(),
   // Whether team farmers may be managed from this account.
   val teamEnabled: Boolean = false,
) {
   constructor(loading: Boolean) : this(busy = loading)

   // Plantings still growing ("tanam", "berkembang"), keyed by their field.
   val activeManagedPlantingByField: Map<Long, ManagedPlanting> get() = plantings.filter { it.status in setOf("tanam", "berkembang") }.associateBy { it.field_id }

   // The message the home list shows beside its retry action.
   val action: String? get() = error
}
