/*
 * Abstract key/value configuration entry that subclasses apply to an
 * HttpConnectorBase.AliveStatus.
 */
package com.lorsara.connector;

public abstract class ConfigEntry
{
	public String key;
	public String value;

	
	public abstract void apply(HttpConnectorBase.AliveStatus aliveStatus);
}
