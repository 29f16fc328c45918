/*
 * Receives each HttpRequest whose send has ended without an abort.
 */
package com.lorsara.connector;

interface RequestListener {
	void onRequestFinished(HttpRequest request);
}
