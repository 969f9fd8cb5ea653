/*
 * Abstract activity type that adds AdapterView item-click listening to MivorioActivity and
 * declares no members of its own.
 */
package com.mivorio.dev598876.app704443;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
