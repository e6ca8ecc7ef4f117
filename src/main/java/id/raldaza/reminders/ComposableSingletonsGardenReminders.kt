package id.raldaza.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text content kept as single shared lambdas, so every use passes the same instance. The
 * four RowScope entries run only inside a row scope; the last two need no scope.
 */
internal object ComposableSingletonsGardenReminders {
    internal val `lambda$-807952122`: @Composable RowScope.() -> Unit =
        {
            Text("Aktifkan pengingat")
        }

    internal val `lambda$-1352824696`: @Composable RowScope.() -> Unit =
        {
            Text("Nanti saja")
        }

    internal val `lambda$192496901`: @Composable RowScope.() -> Unit =
        {
            Text("Simpan waktu pengingat")
        }
    internal val `lambda$-1400971922`: @Composable RowScope.() -> Unit =
        {
            Text("Izin notifikasi di pengaturan HP")
        }

    internal val `lambda$-1038968883`: @Composable () -> Unit =
        {
            Text("Mau diingatkan untuk mencatat perkembangan tanamanmu?")
        }

    internal val `lambda$-1311405170`: @Composable () -> Unit =
        {
            Text("Kamu bisa mengatur atau mematikannya kapan saja.")
        }
}
