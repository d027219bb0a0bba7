/*
 * Runs MediaManager against FakeCamera, a pair of loopback TCP servers over a temporary folder
 * that stands for the camera's SD card. Each test points GduConfig's static address and ports at
 * the fake, refreshes the SD listing and then fetches thumbnails or whole files. Results come back
 * through callbacks and written files, so every check polls with await, which also idles
 * Robolectric's main looper so that work posted there can run. Switches on the fake make it split,
 * refuse, reorder or overrun its replies.
 */
package com.evralix.sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evralix.camera.SettingsDefinitions;
import com.evralix.common.error.GDUError;
import com.evralix.config.GduConfig;
import com.evralix.media.MediaFile;
import com.evralix.stubs.FakeCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    /**
     * A successful callback gets null, so assertSame(NONE, ...) expects success and any GDUError
     * instance fails the assert.
     */
    private static final GDUError NONE = null;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FakeCamera camera;
    private MediaManager manager;
    private File out;
    private String baseDirectory;

    @Before
    public void setUp() throws Exception {
        // The four sizes differ, so sizes() and the byte checks can tell which file came back;
        // Thumb/a.jpg is the thumbnail of Photo/a.jpg, and b.jpg has no thumbnail.
        File sd = tmp.newFolder("sd");
        put(sd, "Photo/a.jpg", 300);
        put(sd, "Photo/b.jpg", 5000);
        put(sd, "Movie/c.mp4", 70);
        put(sd, "Thumb/a.jpg", 1200);
        camera = new FakeCamera(sd);
        // These statics are global and are set again before each test; only BaseDirectory is saved
        // and restored, since one test replaces it.
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        GduConfig.CAMERA_WIFI_PORT = camera.controlPort();
        GduConfig.DRONE_WIFI_PORT = camera.dataPort();
        out = new File(tmp.getRoot(), "out");
        manager = new MediaManager();
        baseDirectory = GduConfig.BaseDirectory;
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        GduConfig.BaseDirectory = baseDirectory;
    }

    @Test
    public void refreshListsPhotosThenVideosEvenWhenTheListingIsSplit() throws Exception {
        camera.splitListing = true;
        refresh();
        // Photos come first, sorted by name (a 300, b 5000), then the video (70), even though the
        // fake sends the listing in two writes 100 ms apart.
        assertEquals(List.of(300L, 5000L, 70L), sizes(manager.getSDCardFileListSnapshot()));
    }

    @Test
    public void fetchSnapShotWritesTheThumbnailAndRefusesASecondFetchMeanwhile() throws Exception {
        refresh();
        camera.holdHalfway();
        // The "pending" literal is a sentinel that is compared by identity, because a finished
        // callback may legitimately hold null.
        AtomicReference<Object> first = new AtomicReference<>("pending");
        manager.fetchSnapShot(new MediaFile(), out.getPath(), "a.jpg", first::set);
        File got = new File(out, "a.jpg");
        // The fake stops after 600 of the 1200 thumbnail bytes, so the first fetch is still
        // running when the second one starts.
        await(() -> got.length() > 0);

        AtomicReference<Object> second = new AtomicReference<>("pending");
        manager.fetchSnapShot(new MediaFile(), out.getPath(), "b.jpg", second::set);
        // This is checked with no await, so the refusal must reach the callback before
        // fetchSnapShot returns.
        assertSame(GDUError.FAILED, second.get());

        camera.release();
        await(() -> first.get() != "pending");
        assertSame(NONE, first.get());
        // The saved file must match the 1200-byte thumbnail, not the 300-byte photo of the same
        // name.
        assertArrayEquals(bytes("sd/Thumb/a.jpg"), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void fetchFileDataWritesTheWholeFile() throws Exception {
        refresh();
        manager.fetchFileData(new MediaFile(), out.getPath(), "b.jpg");
        File got = new File(out, "b.jpg");
        await(() -> got.length() == 5000);
        assertArrayEquals(bytes("sd/Photo/b.jpg"), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void refusalsAndErrorRepliesReachTheCallbackAsFailed() throws Exception {
        AtomicReference<Object> missing = new AtomicReference<>("pending");
        refresh();
        // b.jpg has no file under Thumb/, so the fake answers rval -1.
        manager.fetchSnapShot(new MediaFile(), out.getPath(), "b.jpg", missing::set);
        await(() -> missing.get() != "pending");
        assertSame(GDUError.FAILED, missing.get());

        // From here on, the fake answers both the session start (257) and the data bind (261) with
        // rval -1.
        camera.refuse = true;
        AtomicReference<Object> snapshot = new AtomicReference<>("pending");
        manager.fetchSnapShot(new MediaFile(), out.getPath(), "a.jpg", snapshot::set);
        await(() -> snapshot.get() != "pending");
        assertSame(GDUError.FAILED, snapshot.get());
        // No thumbnail request (1025) may follow the last refused 261; a 261 must have been
        // received, because lastIndexOf would otherwise give -1 and subList would throw.
        assertFalse(camera.received.subList(camera.received.lastIndexOf(261), camera.received.size()).contains(1025));

        AtomicReference<Object> list = new AtomicReference<>("pending");
        manager.refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation.SDCARD, list::set);
        await(() -> list.get() != "pending");
        assertSame(GDUError.FAILED, list.get());
    }

    @Test
    public void aTransferCompletesWhenTheDataComesBeforeItsSizeOrOverrunsIt() throws Exception {
        refresh();
        // Both fetches run on the same manager, one after the other, so the second one also shows
        // that a finished transfer leaves room for the next.
        camera.dataFirst = true;
        fetchThumbnail();
        camera.dataFirst = false;
        // The fake now reports 1190 as the size but sends 1200 bytes, and fetchThumbnail still
        // expects the file to reach 1200 bytes.
        camera.extraBytes = 10;
        fetchThumbnail();
    }

    private void fetchThumbnail() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>("pending");
        manager.fetchSnapShot(new MediaFile(), out.getPath(), "a.jpg", result::set);
        await(() -> result.get() != "pending");
        assertSame(NONE, result.get());
        // Success can be reported before the file reaches its full length, so the length gets its
        // own wait.
        await(() -> new File(out, "a.jpg").length() == 1200);
    }

    @Test
    public void localStorageListsTheCachedImagesAndVideos() throws Exception {
        File base = tmp.newFolder("base");
        GduConfig.BaseDirectory = base.getPath();
        put(base, GduConfig.ImageTempFileName + "/x.jpg", 40);
        put(base, GduConfig.ImageTempFileName + "/notes.txt", 1);
        put(base, GduConfig.VideoLocalCache + "/y.mp4", 9);
        // Only x.jpg (40) and y.mp4 (9) are expected, images before videos; notes.txt is not
        // listed.
        assertEquals(List.of(40L, 9L), sizes(manager.getLocalStorageFileListSnapshot()));
    }

    private void refresh() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>("pending");
        manager.refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation.SDCARD, result::set);
        await(() -> result.get() != "pending");
        assertSame(NONE, result.get());
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Polls for at most 5 s in 20 ms steps, and the final assert checks once more so that a
        // timeout fails with "timed out".
        for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static void put(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The content depends on the size, so files of different sizes also differ byte for
            // byte; the cast keeps the low 8 bits.
            data[i] = (byte) (i * 31 + size);
        }
        Files.write(f.toPath(), data);
    }

    private byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(tmp.getRoot(), path).toPath());
    }

    private static List<Long> sizes(List<MediaFile> files) {
        List<Long> sizes = new ArrayList<>();
        for (MediaFile f : files) {
            sizes.add(f.getFileSize());
        }
        return sizes;
    }
}
