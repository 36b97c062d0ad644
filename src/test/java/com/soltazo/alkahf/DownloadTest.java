/*
 * Runs real downloads against a local HTTP server and follows one item through the cache service:
 * DOWNLOAD queues it, FileDownloader fetches it, and the status, the notification text, the
 * broadcasts and the save of the cache file are checked. Other tests switch the live cache while a
 * download is running, so that AudioCacheUpdater writes the result into the old file, and cover
 * HTML answers, HTTP errors, a file already in the cache and the case with no network. Each test
 * first drains with getNextStartedService the loader started by switchCache, so that later calls
 * return the download or save intent.
 */
package com.soltazo.alkahf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends HostTest {
    private static final String BROADCAST = "com.soltazo.alkahf.AudioCache.broadcast.";
    private HttpServer server;
    /**
     * The Accept header of the last request, written on the server's thread and read after the
     * downloader has run.
     */
    private String accepted;

    /** Serves 20000 bytes of audio/mpeg for *.mp3, an HTML page for *.html and 404 otherwise. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = path.endsWith(".mp3") ? new byte[20000] : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Only .mp3 and .html paths answer 200; anything else, such as /missing.mp4, gets the
            // HTML body with status 404, and the body length is sent as the content length.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, so each test gets a new server on a new port.
        server.stop(0);
    }

    private String url(String path) {
        // The port comes from the bound address, since the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadIntoTheLiveCache() {
        AudioCacheService service = startCacheService();
        service.switchCache("live.cache", false);
        // Drops the loader intent that the switch started, so the check at the end of the test
        // sees the save intent.
        shadowOf(app).getNextStartedService();
        List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        final List<CharSequence> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.soltazo.alkahf.FileDownloader.broadcast.PROGRESS");
        // The filter lists CATEGORY_DEFAULT so that progress broadcasts carrying that category
        // still match it.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the notification text at each progress broadcast; the last text recorded
                // is the file name, "001.mp3".
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence("android.text"));
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/001.mp3");
        // With AUTOPLAY set, the PendingIntent is sent when the download ends, and it shows up as
        // the "play" broadcast.
        service.onStartCommand(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        // The item is QUEUED as soon as the command is handled, before the downloader has run.
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(uri).status);
        runNext(FileDownloader.class);
        assertEquals("audio/*", accepted);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        // The length matches the 20000 bytes the server sends for .mp3 paths.
        assertEquals(20000, new File(service.getCachePath(uri)).length());
        assertEquals("001.mp3", shown.get(shown.size() - 1).toString());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the download the live cache is saved to the file that is still live.
        assertEquals("live.cache", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        AudioCacheService service = startCacheService();
        service.switchCache("old.cache", false);
        shadowOf(app).getNextStartedService();
        List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        String uri = url("/002.mp3");
        assertTrue(service.downloadItem(uri));
        // Keeps the downloader intent so it can run after the switch; its TO_PATH is the path that
        // is expected in the old file.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("new.cache", false);
        shadowOf(app).getNextStartedService();
        // The download ends while new.cache is live, so AudioCacheUpdater records it in old.cache
        // on disk rather than in the live map.
        run(FileDownloader.class, download);
        runNext(AudioCacheUpdater.class);
        AudioCacheMap saved = AudioCacheMap.load(app, "old.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(uri).status);
        assertEquals(download.getStringExtra(EXTRA + "TO_PATH"), saved.getPath(uri));
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void htmlAnswersAndHttpErrorsFailTheItem() {
        AudioCacheService service = startCacheService();
        List<Intent> errors = record(BROADCAST + "ERROR");
        // The HTML page fails on its content type and the .mp4 path fails on its 404 status;
        // either way no file is left at the cache path, and the errors arrive in loop order.
        for (String path : new String[] {"/page.html", "/missing.mp4"}) {
            String uri = url(path);
            assertTrue(service.downloadItem(uri));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("404"));
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndNoConnectionRefuses() throws IOException {
        AudioCacheService service = startCacheService();
        service.switchCache("live.cache", false);
        shadowOf(app).getNextStartedService();
        List<Intent> already = record(BROADCAST + "ALREADY_IN_CACHE");
        File file = new File(app.getFilesDir(), "003.mp3");
        assertTrue(file.createNewFile());
        service.cache.setPath("http://h/003.mp3", file.getPath());
        service.setItemFlag("http://h/003.mp3", true);
        // The file is already cached, so nothing is fetched and ALREADY_IN_CACHE carries its path.
        assertTrue(service.downloadItem("http://h/003.mp3"));
        idle();
        assertEquals(file.getPath(), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Neither call downloads, so each ends the foreground; the first saves its READY status.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        // With no active network, downloadItem returns false and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("/004.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
