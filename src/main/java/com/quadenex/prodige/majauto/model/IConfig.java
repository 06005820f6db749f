/*
 * Contract for objects that load and persist their own configuration.
 */
package com.quadenex.prodige.majauto.model;

public interface IConfig {

	public void readConfig();
	
	public void saveConfig();
}
