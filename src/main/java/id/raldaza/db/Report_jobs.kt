/*
 * Holds one report_jobs row; lease_id is the table's only nullable column, so it is the only
 * nullable field.
 */
package id.raldaza.db

data class Report_jobs(
    val owner_id: Long,
    val uuid: String,
    val planting_id: Long,
    val scheduled_date: String,
    val generation: Long,
    val lease_id: String?,
    val lease_until: Long,
    val payload: String,
)
