/*
 * Holds the browse screen's state in a StateFlow. The flow starts as loading and is replaced once
 * by the saved catalogue, which is read on the IO dispatcher. The load merges with whatever the
 * user did meanwhile: opened NEW badges stay hidden, a changed toggle or order wins over the saved
 * setting, and the selection and tags carry over. The task classes below do the model's background
 * work: clearing a badge in the saved file, and saving the in-stock toggle and the list order to
 * the shared settings.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The browse screen's model over the saved catalogue and the settings store. */
class BrowseViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Reads and writes the same catalogue file that CatalogRepository syncs into.
     */
    @JvmField val store = CatalogStore(app, 0.toByte())
    @JvmField val settings: SharedPreferences = app.getSharedPreferences(CatalogRepository.SETTINGS, Context.MODE_PRIVATE)

    /** NEW badges the user opened; a load that ends later doesn't bring them back. */
    @JvmField val openedBadgeIds: MutableSet<Long> = HashSet()

    /** Set once the user changed the toggle or the option; the load then keeps the user's value. */
    @JvmField var toggleEdited = false
    /**
     * In load, this flag decides only the list option; tags always come from the old state.
     */
    @JvmField var filterEdited = false

    /**
     * Starts with loading true and option NEWEST; all lists, maps and tags are empty.
     */
    private val mutableStates = MutableStateFlow(
        ScreenState(emptyList(), emptyMap(), emptyList(), null, true, false, false, false, emptySet(), ListOption.NEWEST)
    )
    /**
     * Read-only view for collectors; MainActivity redraws on every new value.
     */
    val states: StateFlow<ScreenState> = mutableStates
    val state: ScreenState get() = mutableStates.value

    init {
        // viewModelScope runs on the main dispatcher, so a model built off the main thread loads
        // only once the main looper runs; loadKeepsUserChanges relies on this.
        viewModelScope.launch { load() }
    }

    /**
     * Replaces the whole state; setting the same instance again emits nothing.
     */
    fun updateState(state: ScreenState) {
        mutableStates.value = state
    }

    private suspend fun load() {
        val file = File(getApplication<Application>().filesDir, "catalog.json")
        // The existence check tells the two null results apart: no file means missing, and a file
        // that loadCatalog can't turn into a snapshot means unreadable.
        val (snapshot, saved) = withContext(Dispatchers.IO) { store.loadCatalog() to file.exists() }
        val products = snapshot?.products.orEmpty()
        // Read only after the IO step, so a toggle, tag or selection made while the file was being
        // read survives into the new state.
        val old = state
        // Opened badges are dropped, e.g. saved {1: NEW, 3: NEW} with 1 opened gives {3: NEW}.
        // Types drop blanks and keep the first of each duplicate in order. With nothing saved, the
        // toggle defaults to false and the order to NEWEST. The edited flags keep the user's
        // values over the saved ones.
        updateState(
            ScreenState(
                products,
                snapshot?.badges.orEmpty().filterKeys { it !in openedBadgeIds },
                products.map { it.productType }.filter { it.isNotBlank() }.distinct(),
                old.selectedId,
                false,
                snapshot == null && !saved,
                snapshot == null && saved,
                if (toggleEdited) old.inStockOnly else settings.getBoolean(IN_STOCK_ONLY, false),
                old.tags,
                if (filterEdited) old.option else ListOption.valueOf(settings.getString(LIST_OPTION, null) ?: ListOption.NEWEST.name),
            )
        )
    }

    companion object {
        /**
         * Keys in the shared settings file; the order is saved as a ListOption constant name.
         */
        const val IN_STOCK_ONLY = "in_stock_only"
        const val LIST_OPTION = "list_option"
    }
}

/** Takes an opened product's NEW badge out of the saved catalogue. */
class ClearBadgeTask(private val model: BrowseViewModel, private val badgeId: Long, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Reads and rewrites the file on the IO dispatcher. With no readable catalogue it saves
     * nothing, and removing an id that has no badge saves the snapshot with the same content.
     */
    override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.IO) {
        val snapshot = model.store.loadCatalog() ?: return@withContext
        model.store.saveCatalog(snapshot.copy(badges = snapshot.badges - badgeId))
    }
}

/** Saves the browse screen's toggle. */
class SaveSettingTask(private val model: BrowseViewModel, private val checked: Boolean, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // a model built right afterwards reads the new value.
        model.settings.edit().putBoolean(BrowseViewModel.IN_STOCK_ONLY, checked).apply()
    }
}

/** The browse model's background work; variant 6, the one used, saves the list option. */
class ViewModelTask(private val model: BrowseViewModel, private val option: ListOption, continuation: Continuation<*>?, variant: Byte) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Saves the constant's name, which load turns back into a ListOption with valueOf.
        model.settings.edit().putString(BrowseViewModel.LIST_OPTION, option.name).apply()
    }
}
