/*
 * Keeps the notify, NEW-marks and prices switches in the shared settings and mirrors each one in
 * its own StateFlow, which MainActivity watches. SettingsUpdateTask writes the flow first and the
 * file second, so the screen redraws at once and the file follows.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The settings' model: the three saved switches, one state per SettingsUpdateTask variant. */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    @JvmField val settings: SharedPreferences = app.getSharedPreferences(CatalogRepository.SETTINGS, Context.MODE_PRIVATE)
    /**
     * One flow per KEYS entry, in the same order; each defaults to true when nothing is saved.
     */
    @JvmField val values = SettingsUpdateTask.KEYS.map { MutableStateFlow(settings.getBoolean(it, true)) }

    /**
     * The task itself is the coroutine body, so it runs on the model's scope and stops when the
     * model is cleared.
     */
    fun launchUpdate(task: SettingsUpdateTask) = viewModelScope.launch(block = task)
}

/** Saves the switch that the variant picks from KEYS. */
class SettingsUpdateTask(
    private val model: SettingsViewModel,
    private val checked: Boolean,
    continuation: Continuation<*>?,
    private val variant: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // variant indexes KEYS: 0 is notify, 1 is NEW marks, 2 is prices. Any other value fails in
        // the list lookup before anything is written.
        model.values[variant.toInt()].value = checked
        model.settings.edit().putBoolean(KEYS[variant.toInt()], checked).apply()
    }

    companion object {
        const val NOTIFY_NEW = "notify_new"
        const val SHOW_NEW_MARKS = "show_new_marks"
        const val SHOW_PRICES = "show_prices"
        @JvmField val KEYS = listOf(NOTIFY_NEW, SHOW_NEW_MARKS, SHOW_PRICES)
    }
}
