package id.raldaza.reminders

/** Satu putusan deterministik untuk izin, kebun aktif, dan jeda harian. */
object ReminderPolicy {
    /**
     * Dates are compared as strings, so every caller must use the LocalDate.toString form.
     */
    fun shouldRemind(
        enabled: Boolean,
        permission: Boolean,
        activePlants: Int,
        lastRecordedDate: String?,
        lastNotifiedDate: String?,
        today: String,
    ): Boolean =
        enabled &&
            permission &&
            activePlants > 0 &&
            lastRecordedDate != today &&
            lastNotifiedDate != today
}
