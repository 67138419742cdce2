/*
 * Builds each test's install by copying a layout that stubs/sample.sh produces once per JVM. It
 * picks a free console port, writes it into applauncher.properties, then runs Boot as a child
 * process whose combined output goes to out.log. Tests talk to the app's console through ask and
 * askLines, poll with waitFor, and read or write files relative to the install folder. process
 * holds the latest start only, and close kills it.
 */
package br.com.meldaria.applauncher;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Test helper: a copy of the README's sample layout (stubs/sample.sh) in a folder of its own, the
 * launcher started in its install folder as a child process, and the sample's console.
 */
class Launcher implements Closeable {
	/**
	 * Absolute, so paths handed to the child, which runs in the install folder, stay valid.
	 */
	private static final File TESTS = new File("target/launcher-tests").getAbsoluteFile();
	/**
	 * Built once under the class lock and copied for every test in the JVM.
	 */
	private static File sample;

	final File dir;
	final File install;
	final File site;
	final int port;
	final List<String> jvmOptions = new ArrayList<String>();
	/** Added to the launcher's class path; null keeps the app's classes off it. */
	String classPath;
	private Process process;

	Launcher() throws Exception {
		synchronized (Launcher.class) {
			if (sample == null) {
				TESTS.mkdirs();
				sample = Files.createTempDirectory(TESTS.toPath(), "sample").toFile();
				run("bash", "stubs/sample.sh", sample.getPath());
			}
		}
		dir = Files.createTempDirectory(TESTS.toPath(), "run").toFile();
		// Copying "/." brings the layout's contents, hidden files included, into the run folder.
		run("cp", "-r", sample.getPath() + "/.", dir.getPath());
		install = new File(dir, "install");
		site = new File(dir, "site");
		// The port is free when asked for, and the socket is closed at once so the launcher can
		// bind it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		// Overwrites the layout's properties so the console end point listens on this port.
		write("launcher-inf/applauncher.properties", "applauncher.socket.console=" + port + "\n");
	}

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		// Fails the test if the command runs past 60 seconds or exits non-zero.
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			fail("failed: " + String.join(" ", command));
		}
	}

	/** Starts Boot in the install folder; its output goes to out.log beside it. */
	void start(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(jvmOptions);
		File tmp = new File(dir, "tmp");
		tmp.mkdirs();
		// The child's temporary files stay inside the run folder.
		cmd.add("-Djava.io.tmpdir=" + tmp);
		cmd.add("-cp");
		// Locations of Boot, log4j and JDOM as the test JVM loaded them.
		cmd.add(location(Boot.class) + File.pathSeparator + location(Logger.class) + File.pathSeparator
			+ location(Element.class) + (classPath == null ? "" : File.pathSeparator + classPath));
		cmd.add(Boot.class.getName());
		for (String a : args) {
			cmd.add(a);
		}
		// The working folder is install, so the app's relative files such as heartbeat.log land
		// where file() looks.
		process = new ProcessBuilder(cmd).directory(install).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.log")).start();
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Sends one console line and returns the answer's first line. */
	String ask(String command) throws Exception {
		return askLines(command, false).get(0);
	}

	/** Sends one console line and returns the answer's lines up to an empty one. */
	List<String> askLines(String command) throws Exception {
		return askLines(command, true);
	}

	/**
	 * Each try opens a new connection. A ConnectException while nothing listens yet, as during a
	 * start or restart, is retried every 200 ms for 30 seconds; other errors and read timeouts are
	 * thrown. With many false the first line ends the read, otherwise an empty line or the end of
	 * the stream does: "1.1.0 …", "1.0.1 …", "" gives two lines. A closed connection gives an
	 * empty list, on which ask's get(0) throws.
	 */
	private List<String> askLines(String command, boolean many) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("localhost", port)) {
				s.setSoTimeout(30000);
				new PrintWriter(s.getOutputStream(), true).println(command);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				List<String> lines = new ArrayList<String>();
				String line;
				while ((line = in.readLine()) != null && !(many && line.isEmpty())) {
					lines.add(line);
					if (!many) break;
				}
				return lines;
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Polls every 250 ms for up to 40 seconds and fails with the whole launcher output; an
	 * exception from the condition is thrown straight through.
	 */
	void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; launcher output:\n" + output());
			}
			Thread.sleep(250);
		}
	}

	void waitForVersion(final String version) throws Exception {
		waitFor("version " + version, () -> version.equals(ask("version")));
	}

	void waitForOutput(final String text) throws Exception {
		waitFor("output '" + text + "'", () -> output().contains(text));
	}

	String output() throws Exception {
		return read(new File(dir, "out.log"));
	}

	/** Sends terminate and returns the launcher's exit code. */
	int terminate() throws Exception {
		ask("terminate");
		return exitCode();
	}

	int exitCode() throws Exception {
		// Fails if the process has not ended within 40 seconds.
		if (!process.waitFor(40, TimeUnit.SECONDS)) fail("launcher did not end; output:\n" + output());
		return process.exitValue();
	}

	File file(String path) {
		return new File(install, path);
	}

	String read(String path) throws Exception {
		return read(file(path));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	void write(String path, String text) throws Exception {
		write(file(path), text);
	}

	static void write(File f, String text) throws Exception {
		// Creates missing parent folders and replaces any existing content.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Replaces text in launcher-inf/app-launcher.xml. */
	void editConfig(String from, String to) throws Exception {
		// Every occurrence is replaced; text that is not found leaves the config unchanged without
		// error.
		write("launcher-inf/app-launcher.xml", read("launcher-inf/app-launcher.xml").replace(from, to));
	}

	/** A zip of the given entries (name, content, ...); a name ending in '/' is a folder. */
	static void zip(File zip, Object... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			// Arguments come in name and content pairs; byte arrays are written as they are and
			// strings as UTF-8.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	byte[] appJar() throws Exception {
		// The app jar that the layout script built in the run folder.
		return Files.readAllBytes(new File(dir, "build/sample-app.jar").toPath());
	}

	public void close() {
		if (process != null) {
			try {
				// Waits up to 40 seconds for the killed process; an interrupt ends the wait.
				process.destroyForcibly().waitFor(40, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}
}
