/*
 * Application subclass that enables multidex, then on creation keeps static handles to the app's
 * resources and context, forces several singletons to initialize, runs analytics setup and
 * initializes the ad manager.
 */
package com.mivorio.dev598876.app704443;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes in secondary dex files can be loaded before
		// onCreate and before other components start.
		MultiDex.install(this);
	}

    private a squareup;

    /**
     * Static handles stay null until onCreate runs, so the getters return null before that.
     */
    private static Resources resources = null;

    private static Context appContext = null;

    static Resources getAppResources() {
        return resources;
    }

    static Context getAppContext() {
        return appContext;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        squareup = a.a;

        resources = getResources();

        appContext = getApplicationContext();

        /* Touch the singleton so that it is set up at startup */
        PreferencesScopeStorage storage = PreferencesScopeStorage.Holder.INSTANCE;

        /* Configure Flurry */
        com.flurry.android.a.a("5.0.10");
        com.flurry.android.a.a_2 flurryLibBuilder = new com.flurry.android.a.a_2();
        flurryLibBuilder.b = false;
        flurryLibBuilder.c = 2;
        com.flurry.android.a.a_2.a = new FlurrySessionListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryLibBuilder.b,
                flurryLibBuilder.c,
                flurryLibBuilder.d,
                flurryLibBuilder.e,
                flurryLibBuilder.f,
                flurryLibBuilder.g,
                flurryLibBuilder.h,
                this,
                "YOUR_FLURRY_API_KEY");

        /* initialize ad manager */
        AdManager.initialize();

        // Reading Holder.INSTANCE runs the holder's class initializer, creating the singleton now
        // rather than on first use. The local itself is not used.
        MetaData kv = MetaData.Holder.INSTANCE;
    }

}
