/*
 * Callbacks for host-map updates keyed by ConfigEntry, for configuration readiness and for a
 * connector's loaded configuration.
 */
package com.lorsara.connector;

import java.util.HashMap;

public interface HostConfigListener {
	abstract void onHostsUpdated(HashMap<ConfigEntry, HttpConnectorBase> hosts);

	abstract void onConfigReady();

	abstract void onConfigLoaded(HttpConnectorBase connector);
}
