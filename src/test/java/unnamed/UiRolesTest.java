/*
 * Robolectric tests of the remaining CatalogStore roles. Each role is picked by what the
 * constructor receives: of passes one object and v passes a kind number. act wraps a receiver in a
 * StateActionHandler whose action number selects what dispatch does. Many values are two 32-bit
 * halves packed into one long, built with p and f.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiRolesTest {
    /**
     * Puts x in the high 32 bits and y in the low ones, for example p(10, 20) = 10 << 32 | 20. y
     * must not be negative, or its sign extension overwrites x.
     */
    static long p(long x, long y) { return x << 32 | y; }

    /**
     * Packs the raw bits of two floats the same way; every float used here is non-negative, which
     * keeps p's rule.
     */
    static long f(float x, float y) { return p(Float.floatToRawIntBits(x), Float.floatToRawIntBits(y)); }

    static CatalogStore of(Object x) { return new CatalogStore(x, (byte) 0); }

    static Object v(int kind) { return new CatalogStore((byte) kind).value; }

    static Object act(Object r, int a, Object x) {
        return new StateActionHandler(1, r, r.getClass(), "name", "sig", 0, (byte) a).dispatch(x);
    }

    @Test
    public void popupPlacement() {
        CatalogStore s = of((Producer) () -> new OffsetBox(p(10, 20)));
        IntBounds at = new IntBounds(100, 200);
        long w = p(1000, 240), z = p(50, 30);
        // Ltr: the offset (10, 20) is added to the anchor (100, 200), giving (110, 210). Rtl: x is
        // expected to be 60, which is 110 less the popup width of 50 taken from z.
        assertEquals(p(110, 210), s.calculatePosition(at, w, Direction.Ltr, z));
        assertEquals(p(60, 210), s.calculatePosition(at, w, Direction.Rtl, z));
    }

    @Test
    public void approachDecay() {
        List<Object> left = new ArrayList<>();
        CatalogStore s = of(new DecaySpec(1, 1));
        // The decay is expected to finish with remaining 0 and a last reported value of 0 when the
        // callback passes its input through. When the callback returns 0, all 100 is left.
        assertEquals(0, ((AnimationOutcome) s.approach(d -> d, 100f, 1000f, left::add, null)).remaining, 0);
        assertEquals(0f, left.get(left.size() - 1));
        assertEquals(100, ((AnimationOutcome) s.approach(d -> 0f, 100f, 1000f, left::add, null)).remaining, 0);
    }

    @Test
    public void depthSortedNodeSet() {
        CatalogStore s = new CatalogStore((byte) 16);
        TreeNode a = new TreeNode(3), b = new TreeNode(1), c = new TreeNode(2);
        a.attached = b.attached = true;
        s.add(a);
        s.add(b);
        // Nodes are ordered by depth, 1 before 3, whatever order they were added in. c was never
        // attached, so adding or removing it throws.
        assertEquals("[TreeNode(depth=1), TreeNode(depth=3)]", s.toString());
        assertTrue(s.remove(a));
        assertEquals("[TreeNode(depth=1)]", s.toString());
        assertThrows(IllegalStateException.class, () -> s.add(c));
        assertThrows(IllegalStateException.class, () -> s.remove(c));
    }

    @Test
    public void textUnitAndFontSize() {
        Parcel pc = Parcel.obtain();
        CatalogStore s = of(pc);
        // The unit type sits in the high 32 bits and the float's bits in the low ones. Each unit
        // is written as a type byte and then a float; type 0 writes the byte alone, so nothing is
        // left after it.
        s.writeTextUnit(1L << 32 | Float.floatToRawIntBits(12));
        s.writeTextUnit(2L << 32 | Float.floatToRawIntBits(1.5f));
        s.writeTextUnit(0);
        pc.setDataPosition(0);
        assertArrayEquals(new float[] {1, 12, 2, 1.5f, 0, 0}, new float[] {pc.readByte(), pc.readFloat(),
                pc.readByte(), pc.readFloat(), pc.readByte(), pc.dataAvail()}, 0);
        // The node's own 20 is used when nothing else is set. A BASE_STYLE local of 40 replaces
        // the node's 16, and a FONT_SIZE override of 30 wins over both. An override of 16, equal
        // to the node's own size, falls back to 40.
        assertEquals(20, of(new TextNode(new TextParams(new TextStyleSpec(20)))).resolveFontSize());
        TextNode n = new TextNode(new TextParams(new TextStyleSpec(16)));
        n.locals.put(DefaultLocals.BASE_STYLE, new TextStyleSpec(40));
        assertEquals(40, of(n).resolveFontSize());
        n.locals.put(TextLocals.FONT_SIZE, new FontSizeOverride(30));
        assertEquals(30, of(n).resolveFontSize());
        n.locals.put(TextLocals.FONT_SIZE, new FontSizeOverride(16));
        assertEquals(40, of(n).resolveFontSize());
    }

    @Test
    public void drawTransforms() {
        StringBuilder ops = new StringBuilder();
        DrawTarget t = new DrawTarget(new CanvasOps(new Canvas() {
            public void translate(float x, float y) { ops.append(" t" + x + "," + y); }
            public void rotate(float d) { ops.append(" r" + d); }
            public void scale(float x, float y) { ops.append(" s" + x + "," + y); }
        }), f(100, 50));
        CatalogStore s = of(t);
        // Insets of left 10, top 4, right 5 and bottom 6 give a width of 100 - 10 - 5 = 85 and a
        // height of 50 - 4 - 6 = 40, and move the canvas by (10, 4). A right inset of 90 exceeds
        // the new width of 85 and throws.
        s.inset(10, 4, 5, 6);
        assertEquals(f(85, 40), t.size());
        assertThrows(IllegalArgumentException.class, () -> s.inset(0, 0, 90, 0));
        // Rotation and scaling about the pivot (1, 2) move to the pivot, transform, and move back;
        // translate goes straight through.
        s.rotate(90, f(1, 2));
        s.scale(2, 3, f(1, 2));
        s.translate(5, 6);
        assertEquals(" t10.0,4.0 t1.0,2.0 r90.0 t-1.0,-2.0 t1.0,2.0 s2.0,3.0 t-1.0,-2.0 t5.0,6.0", ops.toString());
    }

    @Test
    public void arcSplines() {
        float[] row = {1, 2, 3, 4};
        ArcSegment[][] arcs = (ArcSegment[][]) new CatalogStore(new int[] {3, 3, 3, 9}, new float[] {0, 1, 2, 3, 4},
                new float[][] {row, row, row, row, {5, 6, 7, 8}}).value;
        String modes = "";
        for (ArcSegment[] pair : arcs) modes += pair[1].mode;
        assertEquals("2122", modes);
        // Each segment spans two consecutive times. The second arc of the fourth segment, from t =
        // 3 to 4, runs from (3, 4), the last two values of a row, to (7, 8) from the final row.
        ArcSegment a = arcs[3][1];
        assertArrayEquals(new float[] {3, 4, 3, 4, 7, 8}, new float[] {a.time1, a.time2, a.x1, a.y1, a.x2, a.y2}, 0);
    }

    @Test
    public void createItemIsUnobserved() {
        List<Object> reads = new ArrayList<>();
        Snapshots.CURRENT.set(new SnapshotScope(reads::add));
        MutableValue items = new MutableValue(new ItemsSnapshot("keys"));
        CatalogStore s = of(new LazyItemProvider(items, (i, keys, ki, b) -> {
            reads.add(Arrays.asList(i, keys, ki, b.index));
            return null;
        }, "ki"));
        assertNull(CatalogStore.createItem(s, 5));
        items.getValue();
        // The scope records observed reads in the same list the item function writes to. Only the
        // function's own record and the explicit read that follows it appear, so createItem read
        // items without being observed.
        assertEquals(Arrays.asList(Arrays.asList(5, "keys", "ki", 5), items), reads);
        Snapshots.CURRENT.remove();
    }

    @Test
    public void clickableDisabled() {
        ClickableNode n = new ClickableNode();
        act(n, 0, true);
        InteractionEvent a = new InteractionEvent(null), b = new InteractionEvent(null), c = new InteractionEvent(null);
        OpenHashMap map = n.pressInteractions;
        map.values[0] = a;
        map.values[6] = b;
        // Clears the metadata bytes of slots 0 and 6, the slots filled just above, so the map
        // treats both as holding entries.
        map.metadata[0] &= ~(0xFFL | 0xFFL << 48);
        n.lastInteraction = c;
        // Disabling is expected to emit a cancel for a, b and the last interaction c, in that
        // order, once the main looper runs. It is also expected to clear the map and
        // lastInteraction.
        act(n, 0, false);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new Object[] {a, b, c}, n.interactionSource.getReplayCache().stream().map(e -> e.cancelled).toArray());
        assertTrue(map.values[0] == null && n.lastInteraction == null);
    }

    @Test
    public void gesture() {
        GestureNode n = new GestureNode();
        act(n, 10, new PackedPosition(7));
        assertFalse(JobKt.getJob(n.getCoroutineScope().getCoroutineContext()).getChildren().iterator().hasNext());
        List<Object> got = new ArrayList<>();
        n.locals.put(GestureLocals.HANDLER_KEY, (GestureHandler) (at, cb) -> got.addAll(Arrays.asList(at, cb.node, cb.position)));
        act(n, 10, new PackedPosition(42));
        ShadowLooper.idleMainLooper();
        // Once HANDLER_KEY is set, the handler gets the position 42 and a callback that holds the
        // node and the same position.
        assertEquals(Arrays.asList(42L, n, 42L), got);
    }

    @Test
    public void listenerPlumbing() {
        ListenerRegistry reg = new ListenerRegistry();
        // Action 5 returns Unit and must leave the lock released. Action 6 passes the error to the
        // FailureHandler, and action 11 adds the listener to the EventSource.
        assertSame(UnitValue.INSTANCE, act(reg, 5, null));
        assertFalse(reg.lock.isLocked());
        List<Object> got = new ArrayList<>();
        Error boom = new Error();
        act((FailureHandler) got::add, 6, boom);
        EventSource es = new EventSource();
        ActionEvent l = x -> null;
        act(es, 11, l);
        got.addAll(es.listeners);
        assertEquals(Arrays.asList(boom, l), got);
    }

    @Test
    public void roleConstructors() {
        assertTrue(((AtomicBoolean) new CatalogStore(true).value).get());
        assertEquals(0, ((AtomicInteger) v(4)).get());
        assertSame(BackgroundExecutors.LONG_TASKS, ((ExecutorCoroutineDispatcher) ((ExecutorDispatcher) v(10)).dispatcher).getExecutor());
        assertSame(Looper.getMainLooper(), ((Handler) v(14)).getLooper());
        assertNull(v(21));
        assertEquals(false, ((MutableValue) v(24)).getValue());
        // Kind 25 installs its value as ValuesStore.current and marks it entered; this state
        // outlives the test.
        assertSame(v(25), ValuesStore.current);
        assertTrue(ValuesStore.current.entered);
        assertTrue(((CopyOnWriteArrayList<?>) v(27)).isEmpty());
        assertEquals(10, ((PlatformCompat) v(29)).variant);
        View view = new View(RuntimeEnvironment.getApplication());
        assertSame(view, new CatalogStore(view).value);
        // The invalidation is expected only after the main looper runs, not during construction.
        assertFalse(shadowOf(view).wasInvalidated());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
