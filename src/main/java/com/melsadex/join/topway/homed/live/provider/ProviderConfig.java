/*
 * Supplies the database name and version, the provider authority and the classes to create.
 */
package com.melsadex.join.topway.homed.live.provider;

public interface ProviderConfig {
	String getDataBaseName();
    int getDataBaseVersion();
    String getAuthority();
    Class[] createClasses();
}
