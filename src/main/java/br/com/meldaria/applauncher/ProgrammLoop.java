/*
 * Mutable settings for a named task: thread priority, daemon flag, whether exceptions are printed,
 * the Runnable, a sleep time and a terminate flag. setPriority, setDaemon, setDumpExceptions and
 * setTask return this so they can be chained; setTerminate and setSleepTime return void.
 */
package br.com.meldaria.applauncher;

public class ProgrammLoop {
	private String name;
	/**
	 * Defaults are Thread.NORM_PRIORITY, non-daemon, exceptions printed, not terminated and a
	 * sleep time of 0.
	 */
	private int priority = Thread.NORM_PRIORITY;
	private boolean daemon = false;
	private boolean dumpExceptions = true;
	private Runnable task;
	private boolean terminate;
	private int sleepTime;
	
	public ProgrammLoop(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public ProgrammLoop setPriority(int priority) {
		this.priority = priority;
		return this;
	}
	
	public boolean isDaemon() {
		return daemon;
	}
	
	public ProgrammLoop setDaemon(boolean daemon) {
		this.daemon = daemon;
		return this;
	}
	
	public boolean isDumpExceptions() {
		return dumpExceptions;
	}
	
	public ProgrammLoop setDumpExceptions(boolean dumpExceptions) {
		this.dumpExceptions = dumpExceptions;
		return this;
	}

	public Runnable getTask() {
		return task;
	}

	public ProgrammLoop setTask(Runnable task) {
		this.task = task;
		return this;
	}

	public boolean isTerminate() {
		return terminate;
	}

	public void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}
	
	public int getSleepTime() {
		return sleepTime;
	}
	
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}
	
	

}
