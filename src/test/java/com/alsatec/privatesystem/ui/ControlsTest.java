package com.alsatec.privatesystem.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.applock.ui.AppLockPageAdapter;
import com.alsatec.privatesystem.applock.ui.MaskedRelativeLayout;
import com.alsatec.privatesystem.setting.setting.DividerItemDecoration;
import com.alsatec.tools_privacyspacy.animation.recyclerview.SlideAlphaInRightAnimator;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;
import com.alsatec.tools_privacyspacy.widget.GridItemDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Context ctx = new ContextThemeWrapper(app, R.style.AppTheme);
    private int items = 6;

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void layout(View view, int w, int h) {
        view.measure(exactly(w), exactly(h));
        view.layout(0, 0, w, h);
    }

    private RecyclerView list(RecyclerView.LayoutManager manager, RecyclerView.ItemDecoration decoration) {
        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(manager);
        rv.addItemDecoration(decoration);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(ctx);
                v.setLayoutParams(new RecyclerView.LayoutParams(60, 20));
                return new RecyclerView.ViewHolder(v) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return items; }
        });
        layout(rv, 300, 400);
        return rv;
    }

    private static Rect offsets(RecyclerView rv, int child) {
        Rect r = new Rect();
        rv.getLayoutManager().calculateItemDecorationsForChild(rv.getChildAt(child), r);
        return r;
    }

    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void decorationsOffsetAndDraw() {
        RecyclerView grid = list(new GridLayoutManager(ctx, 3), new GridItemDecoration(30));
        assertEquals(new Rect(0, 0, 20, 30), offsets(grid, 0));
        assertEquals(new Rect(10, 0, 10, 30), offsets(grid, 1));
        assertEquals(new Rect(20, 0, 0, 30), offsets(grid, 2));
        RecyclerView sep = list(new GridLayoutManager(ctx, 3), new ItemSeperator());
        assertEquals(new Rect(0, 0, 3, 0), offsets(sep, 0));
        assertEquals(new Rect(1, 0, 2, 0), offsets(sep, 1));
        assertEquals(new Rect(2, 0, 0, 0), offsets(sep, 2));
        assertEquals(new Rect(0, 4, 3, 0), offsets(sep, 3));

        Drawable divider = ctx.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0);
        RecyclerView vertical = list(new LinearLayoutManager(ctx), new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
        assertEquals(new Rect(0, 0, 0, divider.getIntrinsicHeight()), offsets(vertical, 0));
        RecyclerView horizontal = list(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false),
                new DividerItemDecoration(ctx, LinearLayoutManager.HORIZONTAL));
        assertEquals(new Rect(0, 0, divider.getIntrinsicWidth(), 0), offsets(horizontal, 0));

        ShadowCanvas lines = draw(list(new LinearLayoutManager(ctx), new VideoListDecoration()));
        assertEquals(6, lines.getRectPaintHistoryCount());
        ShadowCanvas.RectPaintHistoryEvent first = lines.getDrawnRect(0);
        assertEquals(Arrays.asList(0f, 20f, 300f, 21f), Arrays.asList(first.left, first.top, first.right, first.bottom));
    }

    @Test
    public void viewsMeasureDrawAndPage() {
        SquareImageView square = new SquareImageView(ctx, null);
        square.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(Arrays.asList(300, 300), Arrays.asList(square.getMeasuredWidth(), square.getMeasuredHeight()));
        square.measure(exactly(300), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(200, square.getMeasuredHeight());

        FrameLayout parent = new FrameLayout(ctx);
        parent.addView(new MaskedRelativeLayout(ctx));
        layout(parent, 50, 40);
        ShadowCanvas masked = draw(parent);
        assertEquals(1, masked.getRectPaintHistoryCount());
        assertEquals(ctx.getResources().getColor(R.color.colorPrimary), masked.getDrawnRect(0).paint.getColor());

        MaterialCheckBox box = new MaterialCheckBox(ctx, null);
        layout(box, 100, 100);
        box.performClick();
        assertTrue(box.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowCanvas checked = draw(box);
        assertEquals(Color.BLUE, checked.getDrawnRoundRect(0).paint.getColor());
        assertEquals(2, checked.getLinePaintHistoryCount());
        box.performClick();
        assertFalse(box.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowCanvas unchecked = draw(box);
        assertEquals(Color.GRAY, unchecked.getDrawnRoundRect(0).paint.getColor());
        assertEquals(0, unchecked.getLinePaintHistoryCount());

        com.alsatec.tools_privacyspacy.widget.MaterialCheckBox styled = new com.alsatec.tools_privacyspacy.widget.MaterialCheckBox(ctx,
                Robolectric.buildAttributeSet().addAttribute(com.alsatec.tools_privacyspacy.R.attr.unCheckedColor, "#ff00ff00")
                        .addAttribute(com.alsatec.tools_privacyspacy.R.attr.borderSize, "4px").build());
        layout(styled, 189, 189);
        ShadowCanvas.RoundRectPaintHistoryEvent outline = draw(styled).getDrawnRoundRect(0);
        assertEquals(0xff00ff00, outline.paint.getColor());
        assertEquals(28.5f, outline.left, 0.01f);
        assertEquals(4f, outline.rx, 0f);

        View page0 = new View(ctx);
        View page1 = new View(ctx);
        ViewPager pager = new ViewPager(ctx);
        pager.setAdapter(new AppLockPageAdapter(Arrays.asList(page0, page1)));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
        layout(pager, 300, 400);
        assertEquals(2, pager.getChildCount());
        assertSame(page1, pager.getChildAt(1));
        assertEquals(300, page1.getLeft());
    }

    @Test
    public void listAnimatorFinishesEveryRow() {
        RecyclerView rv = list(new LinearLayoutManager(ctx), new VideoListDecoration());
        rv.setItemAnimator(new SlideAlphaInRightAnimator(new DecelerateInterpolator()));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(rv);
        shadowOf(Looper.getMainLooper()).idle();
        rv.getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(6, rv.getChildCount());
        items = 7;
        rv.getAdapter().notifyItemInserted(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7, rv.getChildCount());
        assertEquals(Arrays.asList(1f, 0f), Arrays.asList(rv.getChildAt(0).getAlpha(), rv.getChildAt(0).getTranslationX()));
        items = 5;
        rv.getAdapter().notifyItemRangeRemoved(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, rv.getChildCount());
        assertFalse(rv.getItemAnimator().isRunning());
    }

    @Test
    public void unlockModeAndForegroundApp() throws Exception {
        Field instance = UnlockModeManager.class.getDeclaredField("instance"); // statics outlive a test class
        instance.setAccessible(true);
        instance.set(null, null);
        SharedPreferences prefs = app.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE);
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false); // no FingerprintManager
        assertEquals(0, UnlockModeManager.getInstance().getUnlockMode(app));
        assertFalse(prefs.contains("unlock_mode"));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(1, UnlockModeManager.getInstance().getUnlockMode(app));
        assertEquals(1, prefs.getInt("unlock_mode", 0));
        instance.set(null, null);
        prefs.edit().clear().commit();
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        assertEquals(6, UnlockModeManager.getInstance().getUnlockMode(app));
        assertEquals(6, prefs.getInt("unlock_mode", 0));

        long now = System.currentTimeMillis();
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent("old.app", now - 20000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("a.app", now - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("b.app", now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("a.app", now - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("b.app", ForegroundAppHelper.getForegroundPackage(app));
    }
}
