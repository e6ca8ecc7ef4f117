package id.raldaza.customer

// One suggested description text together with how often it was used.
data class DescriptionSuggestion(
   val text: String,
   val uses: Int,
)
