package com.alsatec.tools_privacyspacy.supmm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SupmmTest {
    private HttpServer server;
    private byte[] png;
    private final List<String> forms = new CopyOnWriteArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] in = ex.getRequestBody().readAllBytes();
                byte[] out = path.equals("/icon") ? png : tasks().getBytes("UTF-8");
                if (path.equals("/tasks")) forms.add(new String(in, "UTF-8"));
                ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
                ex.getResponseBody().write(out);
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

    private String tasks() {
        return "[{\"\":\"" + url("/icon") + "\"}]";
    }

    @Test
    public void postFormAndTaskList() {
        String body = HttpReporter.postForm(app, url("/tasks"), Collections.singletonMap("k", "v"));
        assertEquals(tasks(), body);
        assertTrue(forms.get(0).contains("k=v"));
        assertEquals("0", HttpReporter.postForm(app, url("/fail"), null));

        TaskListParser.saveTaskList(app, "0");
        TaskListParser.saveTaskList(app, "[{broken");
        assertNull(TaskListParser.getTaskList(app));
        TaskListParser.saveTaskList(app, body);
        List<MMBean> list = TaskListParser.getTaskList(app);
        assertEquals(1, list.size());
        assertEquals(url("/icon"), list.get(0).icon);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void floatIconAndWebPage() throws Exception {
        FloatLayoutParams.init(app);
        FloatViewManager.showFloatView(app);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        MyFloatView view = (MyFloatView) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());

        MMBean task = new MMBean();
        task.icon = url("/icon");
        FloatViewManager.updateFloatView(true, task);
        assertEquals(View.VISIBLE, view.getVisibility());
        for (int i = 0; i < 300 && !(view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 7); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

        // a drag moves it; a release snaps it to the nearer edge (screen 320 wide, icon 100)
        WindowManager.LayoutParams lp = FloatLayoutParams.getLayoutParams();
        assertEquals(100, view.getWidth());
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(90, lp.x);
        assertEquals(200 - 25 - 10, lp.y);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(0, lp.x);
        drag(view, 200, 200);
        assertEquals(wm.getDefaultDisplay().getWidth() - 100, lp.x);
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        FloatViewManager.updateFloatView(false, task);
        assertEquals(View.GONE, view.getVisibility());

        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url("/page"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url("/page"), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
