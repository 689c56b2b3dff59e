// Stand-ins for the Kotlin runtime and kotlinx helpers that the merged classes reach under other
// names; each hands on to kotlin-stdlib, kotlinx-coroutines or androidx.lifecycle.
package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/** A list that is filled and then handed on. */
final class BuiltList extends ArrayList {}

final class ListBuilders {
    static BuiltList create() { return new BuiltList(); }

    /**
     * Returns the same list, still writable, unlike Kotlin's list builder, which turns read-only
     * on build so that later writes throw UnsupportedOperationException.
     */
    static BuiltList build(BuiltList list) { return list; }
}

final class MapBuilder extends LinkedHashMap {
    /**
     * Returns this map, still writable, whereas Kotlin's map builder turns read-only on build and
     * throws UnsupportedOperationException on later writes.
     */
    MapBuilder build() { return this; }
}

final class NoItems {
    static final List INSTANCE = CollectionsKt.emptyList();
}

final class NoEntries {
    static final Map INSTANCE = MapsKt.emptyMap();
}

/** A read-only view of a list in reverse order. */
final class ReversedView extends AbstractList {
    private final List base;

    ReversedView(List base) { this.base = base; }

    public Object get(int index) { return base.get(base.size() - 1 - index); }

    public int size() { return base.size(); }
}

final class StringParsing {
    static Long toLongOrNull(String text) { return StringsKt.toLongOrNull(text); }
}

final class CharSequences {
    static CharSequence trim(CharSequence text) { return StringsKt.trim(text); }
}

final class Lists {
    static Object firstOrNull(List list) { return CollectionsKt.firstOrNull(list); }
}

final class IterableUtils {
    static List toList(Iterable items) { return CollectionsKt.toList(items); }
}

final class CollectionSizing {
    static int mapCapacity(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }
}

final class SharedUtils {
    /** Deeper nodes sort after shallower ones; nodes of one depth keep a stable distinct order. */
    static final Comparator<TreeNode> NODE_ORDER = Comparator.<TreeNode>comparingInt(node -> node.depth)
            .thenComparingInt(System::identityHashCode);

    static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }

    static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }

    /** The mask names the defaulted parameters; this stand-in has no others to default. */
    static AnimationState animationState(float initialValue, float initialVelocity, int defaultsMask) {
        return new AnimationState(initialValue, initialVelocity);
    }
}

final class Failures {
    static void fail(String message) { throw new IllegalStateException(message); }

    static void noBranch() { throw new NoWhenBranchMatchedException(); }
}

final class CoroutineMarkers {
    static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}

final class ViewModelScopes {
    static CoroutineScope scopeOf(ViewModel model) { return ViewModelKt.getViewModelScope(model); }
}

final class CoreUtils {
    /** Bit 0 of the mask defaults the context and bit 1 the start. */
    static Object launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask) {
        return BuildersKt.launch(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context,
                (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
    }
}

final class UnitValue {
    /**
     * This is its own object, not kotlin.Unit.INSTANCE, so it never equals the Unit that Kotlin
     * code and the tasks here return.
     */
    static final UnitValue INSTANCE = new UnitValue();
}

/** A kotlin.random.Random whose numbers come from the generator getRandom returns. */
abstract class RandomHolderBase extends kotlin.random.Random {
    final int variant;

    RandomHolderBase(int variant) { this.variant = variant; }

    abstract java.util.Random getRandom();

    @Override
    public int nextBits(int bitCount) {
        return getRandom().nextInt() >>> (32 - bitCount) & -bitCount >> 31;
    }
}
