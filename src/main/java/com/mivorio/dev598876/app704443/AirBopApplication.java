package com.mivorio.dev598876.app704443;

import android.app.Application;

/**
 * Base of MivorioApplication, where the push-message service's client starts. This build has no
 * push service, so it is a plain Application.
 */
public class AirBopApplication extends Application {
}
