/*
 * Schedules the background catalogue sync, builds the browse and settings models in a store the
 * activity owns, and redraws a plain vertical list of views whenever the browse state or any
 * settings switch changes. Every render throws away the old views and rebuilds them from the
 * current browse state and switch values, so no view keeps state between renders. User input goes
 * back to the models through action handlers picked by number. The models' flows then trigger the
 * next render.
 */
package com.torronex.fireflyguitarwatch

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.torronex.fireflyguitarwatch.data.Badge
import com.torronex.fireflyguitarwatch.work.CatalogSyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import unnamed.BrowseViewModel
import unnamed.ListOption
import unnamed.ScreenState
import unnamed.SettingsViewModel
import unnamed.StateActionHandler

/** The launcher screen: the saved catalogue to browse, and below it the settings. */
class MainActivity : Activity() {
    /**
     * Owned by this activity instance and not by a framework store, so the models live exactly as
     * long as this activity object and are cleared in onDestroy.
     */
    private val models = ViewModelStore()
    /**
     * Main-thread scope for the render collector; render touches views, so it has to run on the
     * main thread.
     */
    private val scope = MainScope()
    private lateinit var browse: BrowseViewModel
    private lateinit var settings: SettingsViewModel
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posting notifications is a runtime permission only from API 33 on; older versions allow
        // posting without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Runs CatalogSyncWorker every three hours, and only while a network connection is up.
        val sync = PeriodicWorkRequestBuilder<CatalogSyncWorker>(3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled sync with this name in place, so every launch can call
        // this without resetting the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, sync)
        // The factory hands the application to each AndroidViewModel; the models reach their
        // preferences and files through it.
        val provider = ViewModelProvider(models, ViewModelProvider.AndroidViewModelFactory(application))
        browse = provider[BrowseViewModel::class.java]
        settings = provider[SettingsViewModel::class.java]
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })
        // The emitted values are ignored: any emission just redraws from the browse model's
        // current state, and render reads the switches afresh. Each StateFlow also delivers its
        // current value on collection, so the first renders happen as soon as collection starts.
        scope.launch { merge(browse.states, *settings.values.toTypedArray()).collect { render(browse.state) } }
    }

    override fun onDestroy() {
        // Stops the render collector first, so no render runs against models that are being
        // cleared.
        scope.cancel()
        // Clearing the store clears both models, which cancels their viewModelScope work, such as
        // a load still in progress.
        models.clear()
        super.onDestroy()
    }

    private fun render(state: ScreenState) {
        // Starts from an empty list each time; the status line is always view 0 and the product
        // lines follow it.
        content.removeAllViews()
        // Destructuring follows the order of SettingsUpdateTask.KEYS: notify, marks, prices.
        val (notifyNew, showMarks, showPrices) = settings.values.map { it.value }
        text(
            when {
                // Loading is checked first; missing and unreadable both come with an empty product
                // list, so only the status line shows.
                state.loading -> "Loading…"
                state.missing -> "No catalogue yet: it comes with the next sync."
                state.unreadable -> "The saved catalogue can't be read; the next sync replaces it."
                else -> "${state.products.size} guitars"
            }
        )
        // One handler per render serves every product line; action 1 selects the product by id,
        // and for a product with a NEW mark it also removes the mark, as BrowseScreenTest shows.
        val open = action(browse, "openProduct", 1)
        for (guitar in state.products) {
            // Example: with marks and prices on and badges {1: NEW}, product G1 priced 9 reads
            // "NEW G1 · 9".
            val mark = if (showMarks && state.badges[guitar.id] == Badge.NEW) "NEW " else ""
            val price = if (showPrices) " · ${guitar.price}" else ""
            text("$mark${guitar.title}$price").setOnClickListener { open.dispatch(guitar.id) }
        }
        // The detail appears only when selectedId matches a product in the current list; a
        // selection whose product has left the list shows nothing.
        state.products.find { it.id == state.selectedId }?.let { text("Selected: ${it.title}\n${it.description}") }
        val toggle = action(browse, "setInStockOnly", 2)
        // The click listener passes the switch's checked value after the click, so dispatch gets
        // the value the user now sees.
        button(Switch(this), "In stock only", state.inStockOnly) { toggle.dispatch(it) }
        val tag = action(browse, "toggleTag", 3)
        // Each product type gets a checkbox; the click ignores the checked value and dispatches
        // the type, which the model toggles in or out of tags.
        for (type in state.productTypes) button(CheckBox(this), type, type in state.tags) { tag.dispatch(type) }
        val option = action(browse, "setListOption", 4)
        // One radio per ListOption, labelled with the lowercase constant name, e.g. "Order:
        // price"; the one equal to the state's option is checked.
        for (choice in ListOption.values()) button(RadioButton(this), "Order: ${choice.name.lowercase()}", choice == state.option) {
            option.dispatch(choice)
        }
        text("Settings")
        // The settings switches dispatch their new checked value straight to the settings model.
        button(Switch(this), "Show NEW marks", showMarks, action(settings, "setShowNewMarks", 7)::dispatch)
        button(Switch(this), "Notify about new guitars", notifyNew, action(settings, "setNotifyNew", 8)::dispatch)
        button(Switch(this), "Show prices", showPrices, action(settings, "setShowPrices", 9)::dispatch)
    }

    /**
     * Wraps a model and a target name with its JVM descriptor, one Object argument and no result.
     * The last argument is the action number; the tests drive the same updates with the same
     * numbers: 1 select, 2 in-stock toggle, 3 tag, 4 order.
     */
    private fun action(receiver: Any, name: String, action: Int) =
        StateActionHandler(1, receiver, receiver.javaClass, name, "$name(Ljava/lang/Object;)V", 0, action.toByte())

    /**
     * Adds the view to content and returns it, so a caller can attach a click listener.
     */
    private fun text(value: String) = TextView(this).also {
        it.text = value
        content.addView(it)
    }

    /**
     * isChecked is read inside the listener, after the click has already flipped a switch or
     * checkbox, so onClick gets the new value.
     */
    private fun button(button: CompoundButton, label: String, checked: Boolean, onClick: (Boolean) -> Any) {
        button.text = label
        button.isChecked = checked
        button.setOnClickListener { onClick(button.isChecked) }
        content.addView(button)
    }

    companion object {
        /**
         * Unique work name of the periodic sync; KEEP compares new requests against work already
         * queued under this name.
         */
        const val SYNC_WORK = "catalog-sync"
    }
}
