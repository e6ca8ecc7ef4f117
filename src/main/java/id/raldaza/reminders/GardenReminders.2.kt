package id.raldaza.reminders

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.work.WorkManager
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.theme.RaldazaSpacing

// Marks the explanation as seen, then asks for the notification permission or applies the current grant.
private fun activateGardenReminder(
    preferences: SharedPreferences,
    owner: Long,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    prompt: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    message: MutableState<String?>
) {
    prompt.value = false
    preferences.edit().putBoolean("explained_" + owner, true).apply()
    // From API 33 notifications need a runtime grant, so the answer arrives through
    // permissionResult; on older versions, or when already granted, the current grant is applied
    // directly here.
    if (Build.VERSION.SDK_INT >= 33 && !GardenReminders.permission(context)) launcher.launch("android.permission.POST_NOTIFICATIONS")
    else {
        enabled.value = GardenReminders.permission(context)
        preferences.edit().putBoolean("enabled_" + owner, enabled.value).apply()
        GardenReminders.schedule(context)
        if (!enabled.value) message.value = "Izin notifikasi belum aktif. Kamu tetap bisa mencatat."
    }
}

@Composable
fun GardenReminderSettings(context: Context, owner: Long, offer: Boolean = false) {
    val preferences = remember(context) { GardenReminders.preferences(context) }
    // The dialog opens on its own only when offer is true and this owner has not yet seen the
    // explanation; every key is suffixed with the owner id.
    val prompt = remember(owner) { mutableStateOf(offer && !preferences.getBoolean("explained_" + owner, false)) }
    val enabled = remember(owner) { mutableStateOf(preferences.getBoolean("enabled_" + owner, false)) }
    val hour = remember(owner) { mutableStateOf(preferences.getInt("hour_" + owner, 17).toString()) }
    // Defaults to 17:00; a stored minute of 5 shows as "05".
    val minute = remember(owner) { mutableStateOf(preferences.getInt("minute_" + owner, 0).toString().padStart(2, '0')) }
    val message = remember { mutableStateOf<String?>(null) }
    // Denial is stored as disabled too, and schedule runs either way, so the stored flag and the
    // scheduled work follow the latest answer.
    val permissionResult = remember(enabled, preferences, owner, context) { granted: Boolean ->
        enabled.value = granted
        preferences.edit().putBoolean("enabled_" + owner, granted).apply()
        GardenReminders.schedule(context)
        if (!granted) message.value = "Tidak apa-apa, kamu tetap bisa mencatat tanpa notifikasi."
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult = permissionResult)
    // With offer set, only the dialog below can appear, without the settings controls.
    if (!offer) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            Text("Pengingat perkembangan", style = MaterialTheme.typography.titleMedium)
            Text("Ajakan harian jika ada tanaman aktif dan kamu belum mencatat. Waktu mengikuti zona HP dan dapat bergeser karena penghematan baterai.")
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(if (enabled.value) "Pengingat aktif" else "Pengingat nonaktif")
                // Turning on goes through the explanation dialog; turning off needs no permission
                // and takes effect at once.
                Switch(checked = enabled.value, onCheckedChange = remember(prompt, enabled, preferences, owner, context) { checked: Boolean ->
                    if (checked) prompt.value = true else {
                        enabled.value = false
                        preferences.edit().putBoolean("enabled_" + owner, false).apply()
                        GardenReminders.schedule(context)
                    }
                })
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(RaldazaSpacing.sm), Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    RaldazaInputField(hour.value, onValueChange = remember(hour) { value: String ->
                        val stringBuilder = StringBuilder()
                        // Only digits are kept and at most two, so "1a23" becomes "12".
                        for (ch in value) if (Character.isDigit(ch)) stringBuilder.append(ch)
                        hour.value = stringBuilder.toString().take(2)
                    }, label = "Jam (0-23)", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                Box(Modifier.weight(1f)) {
                    RaldazaInputField(minute.value, onValueChange = remember(minute) { value: String ->
                        val stringBuilder = StringBuilder()
                        for (ch in value) if (Character.isDigit(ch)) stringBuilder.append(ch)
                        minute.value = stringBuilder.toString().take(2)
                    }, label = "Menit (0-59)", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            }
            // toInt cannot fail here because the button is enabled only when both fields parse
            // within range; an empty field parses to null and disables it.
            TextButton(onClick = remember(preferences, owner, hour, minute, context) { {
                preferences.edit().putInt("hour_" + owner, hour.value.toInt()).putInt("minute_" + owner, minute.value.toInt()).apply()
                // Work under this tag is cancelled before schedule runs again for the saved time.
                WorkManager.getInstance(context).cancelAllWorkByTag("garden-daily-reminder")
                GardenReminders.schedule(context)
                message.value = "Waktu pengingat disimpan."
            } }, enabled = (hour.value.toIntOrNull() in 0..23) && (minute.value.toIntOrNull() in 0..59)) { Text("Simpan waktu") }
            // NEW_TASK is required because the context passed in may not be an Activity.
            TextButton(onClick = remember(context) { { context.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) { Text("Buka pengaturan notifikasi") }
            message.value?.let { Text(it) }
        }
    }
    // Dismissing or choosing "Nanti" also marks the explanation as seen, so it is not offered
    // again.
    if (prompt.value) AlertDialog(onDismissRequest = remember(preferences, owner, prompt) { {
        prompt.value = false
        preferences.edit().putBoolean("explained_" + owner, true).apply()
    } }, confirmButton = { TextButton(onClick = remember(prompt, preferences, owner, context, launcher, enabled) { { activateGardenReminder(preferences, owner, context, launcher, prompt, enabled, message) } }) { Text("Izinkan") } }, dismissButton = { TextButton(onClick = remember(preferences, owner, prompt) { {
        prompt.value = false
        preferences.edit().putBoolean("explained_" + owner, true).apply()
    } }) { Text("Nanti") } }, title = { Text("Mengaktifkan pengingat perkembangan") }, text = { Text("Raldaza dapat mengirim pengingat harian agar kamu tidak lupa mencatat perkembangan tanaman.") })
}
