package org.selnolin.poultrymgr.service;

import android.content.Context;

/**
 * PreferenceService is an abstract base for services related to using the
 * preferences system in Android. It holds the context the preferences are read from.
 */
abstract class PreferenceService {

	protected Context context;

	public PreferenceService(Context context) {
		this.context = context;
	}
}
