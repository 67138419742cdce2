/*
 * Application contract with init, which receives an IAppContext, plus run and stop.
 */
package br.com.meldaria.applauncher;

public interface IApplication {
	void init(IAppContext ctx);
	void run();
	void stop();
}
