package com.data.systemupdatelibrary;

import static org.junit.Assert.*;

import com.data.systemupdatelibrary.download.DownloadListener;
import com.data.systemupdatelibrary.download.Downloader;
import com.data.systemupdatelibrary.net.HttpUtils;
import com.data.systemupdatelibrary.util.NameValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateLibraryTest {
    private static final int CHUNK = 10 * 1024 * 1024; // Downloader's chunk size
    private final byte[] data = new byte[CHUNK + 100];
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    private final List<String> events = new ArrayList<String>();
    private HttpServer server;
    private String dir;
    private boolean cancelOnProgress;
    private Downloader downloader;

    private final DownloadListener listener = new DownloadListener() {
        public void onStart(String tag) { events.add("start"); }
        public void onFinish(String tag, String file) { events.add("finish " + tag + " " + file); }
        public void onCancel(String tag, String file) { events.add("cancel"); }
        public void onError(String tag, int code, String message) { events.add("error " + code); }
        public void onProgress(String tag, long total, long progress) {
            events.add("progress " + progress + "/" + total);
            if (cancelOnProgress) downloader.cancel();
        }
    };

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(data);
        dir = RuntimeEnvironment.getApplication().getCacheDir() + "/dl/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String range = ex.getRequestHeaders().getFirst("Range");
                byte[] out = path.equals("/file") || path.equals("/whole") ? data : path.equals("/text") ? "hello".getBytes("UTF-8") : new byte[9];
                int code = path.equals("/missing") ? 404 : 200;
                if (range != null && !path.equals("/whole")) { // "/whole" ignores Range
                    ranges.add(range);
                    String[] r = range.substring(6).split("-");
                    code = path.equals("/err") ? 500 : 206;
                    out = Arrays.copyOfRange(out, Integer.parseInt(r[0]), Integer.parseInt(r[1]) + 1);
                }
                try {
                    ex.sendResponseHeaders(code, path.equals("/big") && range == null ? 3000000000L : out.length);
                    ex.getResponseBody().write(out);
                } catch (IOException ignored) {
                    // the size probe reads only the headers
                }
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean download(String url, String name) {
        downloader = new Downloader();
        return downloader.setUrl(url).setFolder(dir).setTempName(name + ".tmp").setFileName(name)
                .setTag("t").setListener(listener).start();
    }

    @Test
    public void downloadsInChunksResumingThePartialFile() throws Exception {
        new File(dir).mkdirs();
        FileOutputStream partial = new FileOutputStream(dir + "a.tmp");
        partial.write(data, 0, 50);
        partial.close();

        assertTrue(download(url("/file"), "a"));
        assertEquals(Arrays.asList("bytes=50-" + (CHUNK + 49), "bytes=" + (CHUNK + 50) + "-" + (CHUNK + 99)), ranges);
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "a").toPath()));
        assertFalse(new File(dir + "a.tmp").exists());
        assertEquals("start", events.get(0));
        assertEquals("progress " + data.length + "/" + data.length, events.get(events.size() - 2));
        assertEquals("finish t " + dir + "a", events.get(events.size() - 1));

        partial = new FileOutputStream(dir + "w.tmp"); // the server answers a Range with the whole file
        partial.write(data, 0, 50);
        partial.close();
        assertTrue(download(url("/whole"), "w"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "w").toPath()));
    }

    @Test
    public void reportsErrorsAfterRetriesAndStopsOnCancel() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertFalse(download("http://127.0.0.1:" + closedPort + "/file", "b"));
        assertEquals(Collections.singletonList("error 0"), events);

        events.clear();
        assertFalse(download(url("/err"), "c"));
        assertEquals(3, ranges.size());
        assertEquals(Arrays.asList("start", "error 3008"), events);

        events.clear();
        cancelOnProgress = true;
        assertFalse(download(url("/file"), "d"));
        assertEquals("cancel", events.get(events.size() - 1));
        assertTrue(new File(dir + "d.tmp").length() < data.length);
        assertFalse(new File(dir + "d").exists());

        events.clear(); // over 2 GB: the size still reads
        assertFalse(download(url("/big"), "e"));
        assertEquals("start", events.get(0));
        assertTrue(events.get(1).endsWith("/3000000000"));
        assertEquals("cancel", events.get(events.size() - 1));
    }

    @Test
    public void httpUtils() throws Exception {
        assertEquals("hello", HttpUtils.fetchString(url("/text")));
        assertEquals("", HttpUtils.fetchString(url("/missing")));
        assertEquals("a=1&b=2", HttpUtils.buildQueryString(Arrays.asList(new NameValue("a", "1"), new NameValue("b", "2"))));
        assertEquals("q=x+y%26z", HttpUtils.buildQueryString(Collections.singletonList(new NameValue("q", "x y&z"))));
    }
}
