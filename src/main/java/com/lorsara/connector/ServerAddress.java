package com.lorsara.connector;

public class ServerAddress {
	public final String uid;
	public final String ddns;
	public final String port;
	public final String name;
	public final String id;

	/**
	 * Parameter order (port before id) differs from field order, so callers must pass them
	 * in this order.
	 */
	protected ServerAddress(String uid, String ddns, String port, String id, String name)
	{
		this.uid = uid;
		this.id = id;
		this.ddns = ddns;
		this.name = name;
		this.port = port;
	}

	/**
	 * Id-only address: uid, ddns, name and port are all null.
	 */
	protected ServerAddress(String id) {
		this.id = id;
		port = null;
		name = null;
		ddns = null;
		uid = null;
	}
}
