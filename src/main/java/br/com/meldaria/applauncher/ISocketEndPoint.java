/*
 * Callback given an accepted Socket; registered by name through IAppContext.setSocketEndPoint.
 */
package br.com.meldaria.applauncher;

import java.net.Socket;

public interface ISocketEndPoint
{
	void onAccept(Socket conn) throws Exception;
}
