package com.mivorio.dev598876.app704443;

/**
 * Base of the dashboard screens; it adds nothing to MivorioActivity.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
