package id.raldaza.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text content kept as single shared lambdas, so every use passes the same instance. The
 * four RowScope entries run only inside a row scope; the last two need no scope.
 */
internal object ComposableSingletonsGardenReminders {
    internal val enableRemindersLabel: @Composable RowScope.() -> Unit =
        {
            Text("Aktifkan pengingat")
        }

    internal val notNowLabel: @Composable RowScope.() -> Unit =
        {
            Text("Nanti saja")
        }

    internal val saveReminderTimeLabel: @Composable RowScope.() -> Unit =
        {
            Text("Simpan waktu pengingat")
        }
    internal val notificationPermissionSettingsLabel: @Composable RowScope.() -> Unit =
        {
            Text("Izin notifikasi di pengaturan HP")
        }

    internal val reminderPromptText: @Composable () -> Unit =
        {
            Text("Mau diingatkan untuk mencatat perkembangan tanamanmu?")
        }

    internal val changeAnytimeText: @Composable () -> Unit =
        {
            Text("Kamu bisa mengatur atau mematikannya kapan saja.")
        }
}
