/*
 * Checks that the custom views read their layout attributes, that the store link picks a store app
 * or a web page, that Glide uses the app's module, and that the preferences fragment attaches.
 * Each test builds its subject directly, drives it through measuring, pressed state, animation,
 * parcels or intents, and then asserts on the outcome. The Amazon test swaps resources through a
 * static field and a wrapping context so that the store code sees a different build. All activity
 * starts and toasts are read back from Robolectric shadows.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** The views built from their layout attributes, the store link, the Glide module and the preferences fragment. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs the activity through create, start and resume, so it has a window that later
     * tests can set content on or add a fragment to.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void aspectRatioImageViewSizesFromDrawableAndParent() {
        // With ratio mode "width", the width is taken as given and the height follows from the
        // drawable's shape.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioMode, "width").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setPadding(0, 10, 0, 10);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        // Expected height: the 200x100 bitmap at a width of 300 gives 300*100/200 = 150, plus 10 +
        // 10 padding, which is 170.
        assertEquals(170, view.getMeasuredHeight());

        // Fits both ratios within half the width and a quarter of the height of its 400x300 parent
        view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioMode, "width|height").addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.parentWidthRatio, "0.5").addAttribute(R.attr.parentHeightRatio, "0.25").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(activity);
        // This id matches the ratioParent attribute "@android:id/content", so this frame is the
        // parent the ratios refer to.
        parent.setId(android.R.id.content);
        // The parent is never laid out, so the 400x300 it offers can only come from these layout
        // params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        parent.addView(view);
        // A 1000px at-most bound on both axes is looser than the parent, so the parent ratios set
        // the limit, not the spec.
        int room = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(room, room);
        // Room is 0.5*400 = 200 wide and 0.25*300 = 75 high; at 2:1 the height binds, giving 75
        // high and 75*2 = 150 wide.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintFollowsPressedState() {
        // The tint is a color state list, so the filter should change with the view's state.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_search_url_text").build());
        assertEquals(activity.getColor(R.color.abc_search_url_text_normal), ((PorterDuffColorFilter) view.getColorFilter()).getColor());
        view.setPressed(true);
        assertEquals(activity.getColor(R.color.abc_search_url_text_pressed), ((PorterDuffColorFilter) view.getColorFilter()).getColor());
    }

    @Test
    public void slidingPanelTakesItsDurationHidesAfterFadeAndSavesState() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        // The field is private, so reflection is the only way to confirm that the "500" attribute
        // was parsed into it.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));

        activity.setContentView(panel);
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        // The panel's own listener is attached, so the end of the fade is what sets it to GONE.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        // This advances the paused main looper by one second; the test relies on the fade ending
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        // A parent state as View writes it, then the panel's value
        Parcel in = Parcel.obtain();
        // SavedState reads a parent state first, so the test writes a real BaseSavedState before
        // the panel's int.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(7);
        // Each parcel is rewound before it is read; otherwise reading starts at the end of the
        // written data.
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        // The state is read, written again and then read back, so both directions of the parcel
        // code are checked.
        SlidingPanel.SavedState.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(out).savedValue);
    }

    @Test
    public void marketOpensStorePageElseWebPage() {
        new Market160644().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev598876.app704443",
                shadowOf(app).getNextStartedActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivorio.dev598876.app704443"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        new Market160644().runIntent(activity);
        // getNextStartedActivity removes the intent it returns, so this sees only the second
        // start.
        assertEquals(market.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonBuildOpensAmazonPageElseToasts() throws Exception {
        // A one-element array lets the anonymous Resources read a value that the test changes
        // later, which a plain local could not do.
        String[] sublink = {app.getString(R.string.Market160644_sublink)};
        Resources shipped = app.getResources();
        Resources amazon = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.store ? "amazon" : id == R.string.Market160644_sublink ? sublink[0] : super.getString(id);
            }
        };
        Field resources = MivorioApplication.class.getDeclaredField("resources");
        resources.setAccessible(true);
        // set(null, ...) shows that the field is static, so the store code reads these resources
        // wherever it looks them up.
        resources.set(null, amazon);
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                // Returning itself makes code that goes through the application context still see
                // the Amazon resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return amazon;
            }
        };
        new Market160644().runIntent(context);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev598876.app704443",
                shadowOf(app).getNextStartedActivity().getDataString());

        // A developer page has no Amazon app code
        sublink[0] = "developer?id=Mivorio";
        new Market160644().runIntent(context);
        // Null means no activity was started at all; the toast is the only result.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so reflection reads which format the configured module
        // set.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }

    @Test
    public void preferencesFragmentAttaches() {
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's view exists before the asserts
        // run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        // No preference screen is expected, so the fragment attaches without inflating any
        // preferences.
        assertNull(fragment.getPreferenceScreen());
    }
}
