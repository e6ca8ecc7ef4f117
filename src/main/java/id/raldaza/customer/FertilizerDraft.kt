package id.raldaza.customer

import id.raldaza.api.PreparationFertilizer
import kotlinx.serialization.Serializable

// One fertilizer row of a preparation draft, kept as raw text as typed
// and converted into the request model only at body assembly.
@Serializable
data class FertilizerDraft(
   val name: String = "",
   val quantity: String = "",
   val unit: String = "kg",
   val notes: String = "",
) {
   // Blank optional fields collapse to null; the unit is dropped when
   // no quantity was given.
   fun body(): PreparationFertilizer = PreparationFertilizer(
      name = name.trim(),
      quantity = quantity.takeIf { it.isNotBlank() },
      unit = unit.takeIf { quantity.isNotBlank() }?.takeIf { it.isNotBlank() },
      notes = notes.takeIf { it.isNotBlank() },
   )
}
