/*
 * Handed to IApplication.init; gives version, arguments and config, restart and terminate control,
 * version listing and update, and registration of ProgrammLoop instances and named socket end
 * points.
 */
package br.com.meldaria.applauncher;

import java.util.List;
import java.util.Properties;

public interface IAppContext {
	String getVersion();
	String[] getProgrammArgs();
	void restart();
	void terminate();
	List<Version> getNewAvailableVersions();
	
	/**
	 * @param version The new version to update to
	 */
	boolean update(String version);
	Properties getConfig();
	void addProgrammLoop(ProgrammLoop loop);
	void setSocketEndPoint(String name, ISocketEndPoint endPoint);
}
