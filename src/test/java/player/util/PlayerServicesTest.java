/*
 * Tests the lazily built singletons of PlayerServices and DownloadUtil under Robolectric, against
 * a local HttpServer that serves 100000 seeded random bytes at /media.bin. The @After method
 * releases the download manager and the cache, then nulls every static field, so the next test
 * builds them anew; it also resets CookieHandler, because the HTTP factory installs a default
 * handler. The cases cover the HTTP and cache data-source factories, a full download into the
 * cache and its index, the download notifications and the renderers factory's extension mode.
 */
package player.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import si.DownloadUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] media = new byte[100_000];
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(media);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media.bin", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            exchange.getResponseBody().write(media);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media.bin";
    }

    @After
    public void resetSingletons() {
        server.stop(0);
        // The manager is released before the cache it writes to. A SimpleCache keeps its folder
        // locked until released, so without these calls the next test could not open a new cache
        // on the same folder.
        if (PlayerServices.downloadManager != null) {
            PlayerServices.downloadManager.release();
        }
        if (DownloadUtil.downloadCache != null) {
            DownloadUtil.downloadCache.release();
        }
        DownloadUtil.downloadCache = null;
        PlayerServices.databaseProvider = null;
        PlayerServices.downloadManager = null;
        PlayerServices.httpFactory = null;
        PlayerServices.cacheFactory = null;
        PlayerServices.notificationChannel = null;
        CookieHandler.setDefault(null);
    }

    /**
     * Reads the whole URL through the factory from getCacheFactory; close runs even when the read
     * throws, so the data source is not left open.
     */
    private byte[] readThroughCache() throws IOException {
        DataSource source = PlayerServices.getCacheFactory(context).createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    /**
     * Alternates running pending main-looper tasks with 10 ms sleeps, so background threads can
     * progress, for up to 1000 rounds (about 10 seconds), then asserts that the condition held.
     */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void httpFactoryFallsBackToDefaultHttpWithCookiesOnce() {
        DataSource.Factory factory = PlayerServices.getHttpFactory(context);

        assertTrue(factory instanceof DefaultHttpDataSource.Factory);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        // The same instance on the second call shows that the factory, and with it the cookie
        // setup, is built only once.
        assertSame(factory, PlayerServices.getHttpFactory(context));
    }

    @Test
    public void cacheFactoryReadsAnHttpUrl() throws IOException {
        // The served bytes must pass through the cache layer unchanged.
        assertArrayEquals(media, readThroughCache());
    }

    @Test
    public void downloadCompletesIntoTheCacheAndIndex() throws Exception {
        // The download manager waits for a network by default; marking the active network as
        // validated lets that requirement be met under Robolectric.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        DownloadManager manager = PlayerServices.getDownloadManager(context);
        assertSame(manager, PlayerServices.getDownloadManager(context));
        // Downloads run one at a time.
        assertEquals(1, manager.getMaxParallelDownloads());
        // Initialization loads the download index off the main thread and reports back through the
        // main looper, so the looper must be idled before isInitialized becomes true.
        idleUntil(manager::isInitialized);
        manager.addDownload(new DownloadRequest.Builder("media", Uri.parse(url)).build());
        manager.resumeDownloads();
        // A second index over the same database provider reads the state the manager persisted; it
        // is polled until the download is marked completed.
        DefaultDownloadIndex index = new DefaultDownloadIndex(PlayerServices.getDatabaseProvider(context));
        idleUntil(() -> {
            try {
                Download download = index.getDownload("media");
                return download != null && download.state == Download.STATE_COMPLETED;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        assertTrue(PlayerServices.getDatabaseProvider(context) instanceof StandaloneDatabaseProvider);
        // A length of -1 asks for the bytes cached from position 0 to the end, and all 100000 must
        // be present.
        assertEquals(media.length, DownloadUtil.getDownloadCache(context).getCachedBytes(url, 0, -1));
        // With the server stopped, the read can succeed only from cached data, so this shows that
        // the cache factory reads from the download cache.
        server.stop(0);
        assertArrayEquals(media, readThroughCache());
    }

    @Test
    public void notificationsUseTheDownloadChannel() {
        DownloadRequest request = new DownloadRequest.Builder("media", Uri.parse(url)).build();
        // After the request and state come the start time, update time, content length (-1 for
        // unknown), stop reason and failure reason; only the state matters here.
        Download running = new Download(request, Download.STATE_DOWNLOADING, 0, 0, -1, 0, 0);
        Download queued = new Download(request, Download.STATE_QUEUED, 0, 0, -1, 0, 0);

        Notification progress = PlayerServices.getNotificationChannel(context).buildProgressNotification(
                context, android.R.drawable.stat_sys_download, null, null,
                Collections.singletonList(running));
        // Passing Requirements.NETWORK as the unmet requirement for a queued download switches the
        // title to the waiting-for-network text.
        Notification waiting = PlayerServices.getNotificationChannel(context).buildProgressNotification(
                context, android.R.drawable.stat_sys_download, null, null,
                Collections.singletonList(queued), Requirements.NETWORK);

        assertEquals("downChannel", progress.getChannelId());
        assertEquals("Downloading", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("downChannel", waiting.getChannelId());
        assertEquals("Downloads waiting for network",
                waiting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void renderersFactoryModeFollowsPreferenceAndCreatesRenderers() throws Exception {
        // extensionRendererMode is private, so it is read by reflection: buildDefaultFactory with
        // true must give PREFER, and with false must give ON.
        Field mode = DefaultRenderersFactory.class.getDeclaredField("extensionRendererMode");
        mode.setAccessible(true);
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER,
                mode.getInt(PlayerServices.buildDefaultFactory(context, true)));
        DefaultRenderersFactory factory =
                (DefaultRenderersFactory) PlayerServices.buildDefaultFactory(context, false);
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON, mode.getInt(factory));

        // Empty listeners are enough, because only the classes of the created renderers are
        // checked.
        Renderer[] renderers = factory.createRenderers(new Handler(Looper.getMainLooper()),
                new VideoRendererEventListener() {},
                new AudioRendererEventListener() {},
                cues -> {}, metadata -> {});
        List<Class<?>> kinds = new ArrayList<>();
        for (Renderer renderer : renderers) {
            kinds.add(renderer.getClass());
        }
        assertTrue(kinds.contains(MediaCodecVideoRenderer.class));
        assertTrue(kinds.contains(MediaCodecAudioRenderer.class));
        assertTrue(kinds.contains(TextRenderer.class));
        assertTrue(kinds.contains(MetadataRenderer.class));
    }
}
