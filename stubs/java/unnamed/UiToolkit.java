// Stand-ins for the UI toolkit's internals that CatalogStore and StateActionHandler reach: modifier
// nodes, states and snapshots, popup placement, decay animation, draw transforms and text units.
package unnamed;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.os.HandlerCompat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/** A modifier node: its coroutine scope and the composition locals it sees. */
abstract class ModifierNode {
    /**
     * A main-thread scope is made with each node and nothing here cancels it, whereas the toolkit
     * makes a node's scope on first use while the node is attached and cancels it when the node
     * detaches.
     */
    final CoroutineScope coroutineScope = CoroutineScopeKt.MainScope();
    /**
     * Read through Lookups.fromNode, which falls back to the key's default; the toolkit's nodes
     * read a local from the composition they are attached in.
     */
    final Map<ValueKey, Object> locals = new HashMap<>();

    CoroutineScope getCoroutineScope() { return coroutineScope; }
}

abstract class BaseElement {}

final class ClickableNode extends ModifierNode {
    final OpenHashMap pressInteractions = new OpenHashMap(7);
    MutableSharedFlow<InteractionEvent> interactionSource;
    InteractionEvent lastInteraction;

    /** An enabled node gets its interaction source if it has none yet. */
    void handleEnabled() {
        if (interactionSource == null) {
            interactionSource = SharedFlowKt.MutableSharedFlow(16, 0, BufferOverflow.DROP_OLDEST);
        }
    }
}

/**
 * An open-addressing map's storage: one metadata byte a slot, 8 to a word, below 0x80 for a full
 * slot, 0x80 for an empty one and 0xFF for the sentinel after the last slot.
 */
final class OpenHashMap {
    final Object[] values;
    final long[] metadata;

    OpenHashMap(int capacity) {
        values = new Object[capacity];
        metadata = new long[(capacity + 15) / 8];
        clear();
    }

    void clear() {
        Arrays.fill(values, null);
        Arrays.fill(metadata, 0x8080808080808080L);
        metadata[values.length >> 3] |= 0xFFL << ((values.length & 7) << 3);
    }
}

/** A press, or the cancel of the press it names. */
final class InteractionEvent {
    final InteractionEvent cancelled;

    InteractionEvent(InteractionEvent cancelled) { this.cancelled = cancelled; }
}

/** Emits the cancel of a press: variant 0 for a stored press, 1 for the last interaction. */
final class NodeInteractionTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final ClickableNode node;
    private final InteractionEvent press;

    NodeInteractionTask(ClickableNode node, InteractionEvent press, Continuation<?> continuation, byte variant) {
        this.node = node;
        this.press = press;
    }

    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        node.interactionSource.tryEmit(new InteractionEvent(press));
        return Unit.INSTANCE;
    }
}

final class PackedPosition {
    final long packedValue;

    PackedPosition(long packedValue) { this.packedValue = packedValue; }
}

final class GestureNode extends ModifierNode {}

final class GestureLocals {
    static final ValueKey HANDLER_KEY = new ValueKey(null);
}

interface GestureHandler {
    void onGesture(long position, GestureCallback callback);
}

/** What a handler hears back with: the node and the position of the gesture. */
final class GestureCallback {
    final GestureNode node;
    final long position;

    GestureCallback(GestureNode node, long position) {
        this.node = node;
        this.position = position;
    }
}

final class GestureTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final long position;
    private final GestureHandler handler;
    private final GestureCallback callback;

    GestureTask(GestureNode node, long position, GestureHandler handler, GestureCallback callback, Continuation<?> continuation) {
        this.position = position;
        this.handler = handler;
        this.callback = callback;
    }

    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        handler.onGesture(position, callback);
        return Unit.INSTANCE;
    }
}

final class ListenerRegistry {
    final ReentrantLock lock = new ReentrantLock();
    final Map<Object, RegisteredListener> listeners = new LinkedHashMap<>();
}

interface RegisteredListener {}

interface FailureHandler {
    void onError(Throwable error);
}

final class EventSource {
    final List<ActionEvent> listeners = new CopyOnWriteArrayList<>();
}

interface ReadableValue {
    Object getValue();
}

/** A state whose reads are reported to the current snapshot's read observer. */
final class MutableValue implements ReadableValue {
    private volatile Object value;

    MutableValue(Object value) { this.value = value; }

    public Object getValue() {
        SnapshotScope snapshot = Snapshots.currentThreadSnapshot();
        if (snapshot != null && snapshot.readObserver() != null) {
            snapshot.readObserver().invoke(this);
        }
        return value;
    }

    /**
     * Writes the field directly, so no snapshot keeps its own copy and no write observer hears of
     * it, unlike the toolkit's mutableStateOf state, whose writes are kept per snapshot and
     * reported to that snapshot's write observer.
     */
    void setValue(Object value) { this.value = value; }
}

final class FixedState implements ReadableValue {
    private final boolean value;

    FixedState(boolean value) { this.value = value; }

    public Object getValue() { return value; }
}

final class States {
    static MutableValue mutableStateOf(Object value) { return new MutableValue(value); }
}

final class SnapshotScope {
    private final UnaryFunction readObserver;

    SnapshotScope(UnaryFunction readObserver) { this.readObserver = readObserver; }

    UnaryFunction readObserver() { return readObserver; }
}

/** Each thread's current snapshot. */
final class Snapshots {
    static final ThreadLocal<SnapshotScope> CURRENT = new ThreadLocal<>();

    static SnapshotScope currentThreadSnapshot() { return CURRENT.get(); }

    /** Makes a snapshot without a read observer current; the previous one comes back on restore. */
    static SnapshotScope makeCurrentNonObservable(SnapshotScope previous) {
        SnapshotScope current = new SnapshotScope(null);
        CURRENT.set(current);
        return current;
    }

    static void restoreNonObservable(SnapshotScope previous, SnapshotScope current, UnaryFunction observer) {
        CURRENT.set(previous);
    }
}

interface UnaryFunction {
    Object invoke(Object value);
}

interface ResumeHandle {}

interface ItemContent {}

interface ItemFactory {
    ItemContent createContent(int index, Object keys, Object keyIndex, ItemContentBlock block);
}

final class LazyItemProvider {
    final ReadableValue itemsState;
    final ItemFactory itemFactory;
    final Object keyIndex;

    LazyItemProvider(ReadableValue itemsState, ItemFactory itemFactory, Object keyIndex) {
        this.itemsState = itemsState;
        this.itemFactory = itemFactory;
        this.keyIndex = keyIndex;
    }
}

final class ItemsSnapshot {
    final Object keys;

    ItemsSnapshot(Object keys) { this.keys = keys; }
}

final class ItemContentBlock {
    final int index;
    final ItemsSnapshot items;

    ItemContentBlock(int index, ItemsSnapshot items) {
        this.index = index;
        this.items = items;
    }
}

final class IntBounds {
    final int left;
    final int top;

    IntBounds(int left, int top) {
        this.left = left;
        this.top = top;
    }
}

enum Direction { Ltr, Rtl }

interface Producer {
    Object get();
}

final class OffsetBox {
    final long packed;

    OffsetBox(long packed) { this.packed = packed; }
}

final class PopupMath {
    /** Starts at the anchor for ltr and ends at it otherwise, kept inside the window where it fits. */
    static int position(int anchor, int popupExtent, int windowExtent, boolean ltr) {
        int start = ltr ? anchor : anchor - popupExtent;
        return Math.max(0, Math.min(start, windowExtent - popupExtent));
    }
}

interface ScrollTarget {
    /** Scrolls by delta and returns how much was consumed. */
    float scrollBy(float delta);
}

final class AnimationState {
    float value;
    float velocity;

    AnimationState(float value, float velocity) {
        this.value = value;
        this.velocity = velocity;
    }
}

/** Exponential decay: the velocity shrinks by e^(-friction * seconds). */
final class DecaySpec {
    final float friction;
    final float velocityThreshold;

    DecaySpec(float friction, float velocityThreshold) {
        this.friction = friction;
        this.velocityThreshold = velocityThreshold;
    }

    float valueAt(float start, float velocity, long millis) {
        return start + velocity / friction * (1 - (float) Math.exp(-friction * millis / 1000f));
    }

    float velocityAt(float velocity, long millis) {
        return velocity * (float) Math.exp(-friction * millis / 1000f);
    }
}

final class AnimationOutcome {
    final float remaining;
    final AnimationState state;

    AnimationOutcome(float remaining, AnimationState state) {
        this.remaining = remaining;
        this.state = state;
    }
}

final class DecayAnimations {
    static final long FRAME_MILLIS = 16;

    /**
     * Runs the decay frame by frame, scrolling by each frame's change but never past offset, and
     * hands the distance left to onStep; stops once the offset is reached, the velocity falls
     * below the threshold or the target stops consuming.
     */
    static Object animateDecay(ScrollTarget scope, float offset, AnimationState state, DecaySpec spec, UnaryFunction onStep, ResumeHandle continuation) {
        float start = state.value;
        float velocity = state.velocity;
        float remaining = offset;
        for (long t = FRAME_MILLIS; remaining != 0 && Math.abs(state.velocity) > spec.velocityThreshold; t += FRAME_MILLIS) {
            float delta = spec.valueAt(start, velocity, t) - state.value;
            if (Math.abs(delta) > Math.abs(remaining)) delta = remaining;
            float consumed = scope.scrollBy(delta);
            state.value += consumed;
            state.velocity = spec.velocityAt(velocity, t);
            remaining -= consumed;
            onStep.invoke(remaining);
            if (consumed != delta) break;
        }
        return new AnimationOutcome(remaining, state);
    }
}

final class TreeNode {
    final int depth;
    boolean attached;

    TreeNode(int depth) { this.depth = depth; }

    boolean isAttached() { return attached; }

    @Override
    public String toString() { return "TreeNode(depth=" + depth + ")"; }
}

final class NodeSet extends TreeSet<TreeNode> {
    NodeSet(Comparator<TreeNode> order) { super(order); }
}

/** A packed text unit: the type in bits 32 to 39, the float value in the low 32 bits. */
final class TextUnits {
    static long type(long unit) { return unit & 0xFF00000000L; }

    static float value(long unit) { return Float.intBitsToFloat((int) unit); }
}

final class TextUnitTypes {
    static boolean matches(long type, long expected) { return type == expected; }
}

/** A canvas and its size, packed as float bits: width high, height low. */
final class DrawTarget {
    private final CanvasOps canvas;
    private long size;

    DrawTarget(CanvasOps canvas, long size) {
        this.canvas = canvas;
        this.size = size;
    }

    CanvasOps canvas() { return canvas; }

    long size() { return size; }

    void setSize(long size) { this.size = size; }
}

final class CanvasOps {
    final Canvas canvas;

    CanvasOps(Canvas canvas) { this.canvas = canvas; }

    void translate(float dx, float dy) { canvas.translate(dx, dy); }

    void rotate(float degrees) { canvas.rotate(degrees); }

    void scale(float sx, float sy) { canvas.scale(sx, sy); }
}

final class SizeChecks {
    static void fail(String message) { throw new IllegalArgumentException(message); }
}

final class TextNode extends ModifierNode {
    final TextParams params;

    TextNode(TextParams params) { this.params = params; }
}

final class TextParams {
    final TextStyleSpec textStyle;

    TextParams(TextStyleSpec textStyle) { this.textStyle = textStyle; }
}

/** A text style; a font size of 16L means unset, as resolveFontSize reads it. */
final class TextStyleSpec {
    final long fontSize;

    TextStyleSpec(long fontSize) { this.fontSize = fontSize; }
}

final class FontSizeOverride {
    final long size;

    FontSizeOverride(long size) { this.size = size; }
}

final class TextLocals {
    static final ValueKey FONT_SIZE = new ValueKey(null);
}

final class DefaultLocals {
    static final ValueKey BASE_STYLE = new ValueKey(new TextStyleSpec(16L));
}

/** One arc of a spline between two times; mode 1 to 5 picks how it bends. */
final class ArcSegment {
    final int mode;
    final float time1, time2, x1, y1, x2, y2;

    ArcSegment(int mode, float time1, float time2, float x1, float y1, float x2, float y2) {
        this.mode = mode;
        this.time1 = time1;
        this.time2 = time2;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}

final class BackgroundExecutors {
    static final Executor LONG_TASKS = Executors.newCachedThreadPool();
}

final class ExecutorDispatcher {
    final CoroutineDispatcher dispatcher;

    ExecutorDispatcher(Executor executor) { this.dispatcher = ExecutorsKt.from(executor); }
}

final class Handlers {
    static Handler createAsync(Looper looper) { return HandlerCompat.createAsync(looper); }
}

/** Values kept for one composition; entering makes the store the current one. */
final class ValuesStore {
    static ValuesStore current;
    boolean released;
    boolean entered;

    void enter() { current = this; }
}

final class UiThread {
    static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }
}

/** Variant 6 redraws the view of a view-backed store once the main thread gets to it. */
final class ViewTask implements Runnable {
    private final CatalogStore store;

    ViewTask(CatalogStore store, byte variant) { this.store = store; }

    public void run() { ((View) store.value).invalidate(); }
}

interface ValueHolder {}
