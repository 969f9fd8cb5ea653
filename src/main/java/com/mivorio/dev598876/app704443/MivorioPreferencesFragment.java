/*
 * Preference fragment whose final onCreatePreferences does nothing, so it adds no preferences and
 * subclasses cannot override it.
 */
package com.mivorio.dev598876.app704443;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {


	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
