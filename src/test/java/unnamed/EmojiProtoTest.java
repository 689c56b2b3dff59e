/*
 * Robolectric tests of CatalogStore's emoji-font roles and two small helpers. install registers a
 * provider package in the shadow package manager, and load runs a kind-19 load and blocks until
 * its callback fires, returning what the callback heard. The font-loaded test drives the shared
 * EmojiSupport singleton through its state field and finish, and TestHost.await pumps the main
 * looper until the posted callbacks reach the store.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import androidx.core.provider.FontRequest;

import com.google.protobuf.CodedOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

@RunWith(RobolectricTestRunner.class)
public class EmojiProtoTest {
    private static final String PKG = "font.pkg";
    /**
     * Raw bytes of the package's only signature; the load must hand them back unchanged as the
     * single certificate of the request.
     */
    private static final byte[] CERT = {1, 2, 3};
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers PKG with a provider that answers LOAD_EMOJI_FONT, and LoadTask only accepts it
     * when system sets FLAG_SYSTEM. A second call installs the same package again, which lets the
     * test turn it from a non-system app into a system one.
     */
    private void install(boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.signatures = new Signature[]{new Signature(CERT)};
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PKG;
        provider.name = "Fonts";
        provider.authority = "font.auth";
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateProvider(provider);
        pm.addIntentFilterForProvider(new ComponentName(PKG, "Fonts"), new IntentFilter(LoadTask.LOAD_EMOJI_FONT));
    }

    private Object load() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Slot 0 gets what the callback heard, a FontRequest or a Throwable, and slot 1 gets the
        // thread it ran on.
        Object[] heard = new Object[2];
        new CatalogStore(context, (byte) 19).load(new LoadCallback() {
            void onLoaded(FontRequest request) { hear(request); }

            void onFailed(Throwable error) { hear(error); }

            void hear(Object what) {
                heard[0] = what;
                heard[1] = Thread.currentThread();
                done.countDown();
            }
        });
        assertTrue(done.await(10, SECONDS));
        Thread worker = (Thread) heard[1];
        assertEquals("EmojiCompatInitializer", worker.getName());
        // The worker must end once LoadTask shuts its executor down; joining with a bound keeps a
        // leftover thread from hanging the test.
        worker.join(5000);
        assertFalse(worker.isAlive());
        return heard[0];
    }

    @Test
    public void loadFindsSystemFontProvider() throws Exception {
        install(false);
        // The package is not a system app yet, so its provider is skipped and the load fails with
        // IllegalStateException.
        assertTrue(load() instanceof IllegalStateException);
        install(true);
        FontRequest request = (FontRequest) load();
        assertEquals("font.auth", request.getProviderAuthority());
        assertEquals(PKG, request.getProviderPackage());
        assertArrayEquals(CERT, request.getCertificates().get(0).get(0));

        PackageManager pm = context.getPackageManager();
        // The reader is also called directly: a known package gives CERT as its first signature,
        // and an unknown name throws.
        PackageSignatureReader reader = new PackageSignatureReader((byte) 0);
        assertEquals(new Signature(CERT), reader.getSignatures(pm, PKG)[0]);
        assertThrows(PackageManager.NameNotFoundException.class, () -> reader.getSignatures(pm, "no.such"));
    }

    @Test
    public void fontLoadedFollowsEmojiState() throws Exception {
        EmojiSupport emoji = EmojiSupport.get();
        // EmojiSupport is shared by every test, so callbacks left over from earlier are cleared
        // and the state is set by hand.
        emoji.callbacks.clear();
        emoji.state = 1;
        CatalogStore store = new CatalogStore((byte) 21);
        assertEquals(true, store.getFontLoaded().getValue());

        // With state 0 the value starts false. finish(1) posts the waiting callbacks to the main
        // looper, and await idles the looper until store.value is set; after that the same
        // ReadableValue reads true.
        emoji.state = 0;
        ReadableValue loaded = store.getFontLoaded();
        assertEquals(false, loaded.getValue());
        emoji.finish((byte) 1, null);
        TestHost.await(() -> store.value != null);
        assertEquals(true, loaded.getValue());
        assertEquals(true, ((FixedState) store.value).getValue());

        CatalogStore failed = new CatalogStore((byte) 21);
        // With state 2 the store is expected to end up holding FixedState(false).
        emoji.state = 2;
        failed.getFontLoaded();
        TestHost.await(() -> failed.value != null);
        assertEquals(false, ((FixedState) failed.value).getValue());
        emoji.state = 0;
    }

    @Test
    public void writeGroupAndFactories() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream stream = CodedOutputStream.newInstance(bytes);
        CatalogStore store = new CatalogStore(new CodedOutput(stream));
        store.writeGroup(1, new ProtoMessage() {}, (message, writer) -> stream.writeInt32(2, 7));
        // The flush is needed because CodedOutputStream buffers. Each tag is field << 3 | wire
        // type: 0x0B is field 1 start group (8 + 3), 0x10 0x07 is the writer's field 2 varint 7,
        // and 0x0C is field 1 end group (8 + 4).
        stream.flush();
        assertArrayEquals(new byte[]{0x0B, 0x10, 0x07, 0x0C}, bytes.toByteArray());

        assertArrayEquals(new InfoFactory[]{SimpleInfoFactory.INSTANCE, CatalogStore.FALLBACK_FACTORY},
                ((CompositeInfoFactory) new CatalogStore((byte) 0).value).factories);
    }

    @Test
    public void randomIsPerThread() throws Exception {
        RandomSourceBase source = new RandomSourceBase() {};
        assertSame(ThreadLocalRandom.current(), source.getRandom());
        boolean[] own = new boolean[1];
        Thread thread = new Thread(() -> own[0] = source.getRandom() == ThreadLocalRandom.current());
        thread.start();
        thread.join();
        assertTrue(own[0]);
        // nextInt(8) & ~7 is 0 only for 0 to 7, so a draw of 8 or more would fail; 100 draws check
        // the bound.
        for (int i = 0; i < 100; i++) assertEquals(0, source.nextInt(8) & ~7);
    }
}
