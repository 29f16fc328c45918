package com.lorsara.connector;

public class ServerAddress {
	public final String scheme;
	public final String host;
	public final String fragment;
	public final String query;
	public final String path;

	/**
	 * Parameter order (fragment before path) differs from field order, so callers must pass them
	 * in this order.
	 */
	protected ServerAddress(String scheme, String host, String fragment, String path, String query)
	{
		this.scheme = scheme;
		this.path = path;
		this.host = host;
		this.query = query;
		this.fragment = fragment;
	}

	/**
	 * Path-only address: scheme, host, query and fragment are all null.
	 */
	protected ServerAddress(String path) {
		this.path = path;
		fragment = null;
		query = null;
		host = null;
		scheme = null;
	}
}
