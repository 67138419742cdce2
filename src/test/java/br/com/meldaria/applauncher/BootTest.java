/*
 * Runs the launcher end to end, one scenario per test. Each test gets a fresh install from
 * Launcher in setUp. It may change the config, packages or update site, then starts Boot as a
 * child process. It checks the result through the sample app's console answers, the files under
 * the install folder and the launcher's output log. tearDown kills any process a test left
 * running, so a failed assertion does not leave a launcher behind. Tests that start more than once
 * end the earlier run with terminate, exitCode or close before the next start.
 */
package br.com.meldaria.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The launcher's jobs (../shared/JOBS.md), each run through Boot as a user starts it. */
public class BootTest {
	/**
	 * Both paths are relative to the install folder and end in '/', so a file name can be appended
	 * directly and l.file(WORK) names the folder itself.
	 */
	private static final String WORK = "launcher-inf/versions/work/";
	private static final String EMBEDDED = "launcher-inf/versions/embedded/";
	/**
	 * A new one per test, with its own copied layout, console port and child process.
	 */
	private Launcher l;

	@Before
	public void setUp() throws Exception {
		l = new Launcher();
	}

	@After
	public void tearDown() {
		l.close();
	}

	// Job 1; the site holds newer versions, but with both policies manual 1.0.0 stays (job 4).
	@Test
	public void firstStartDeploysEmbeddedPackageAndStartsIt() throws Exception {
		l.start();
		// ask retries until the console accepts a connection, so this first question also waits
		// for the app to come up.
		assertEquals("1.0.0", l.ask("version"));
		// The '<version>.deployed' flag and the app jar in work show the embedded package was
		// unpacked there; its resources land under the install's conf folder.
		assertTrue(l.file(WORK + "1.0.0.deployed").exists());
		assertTrue(l.file(WORK + "sample-app.jar").exists());
		assertEquals("sample.version=1.0.0", l.read("conf/sample.properties").trim());
	}

	@Test
	public void configComesFromClassPathWithoutInstallOne() throws Exception {
		// The config is moved out of launcher-inf into a folder put on the launcher's class path,
		// so the start only works if app-launcher.xml is found there.
		File cp = new File(l.dir, "cp");
		cp.mkdirs();
		Files.move(l.file("launcher-inf/app-launcher.xml").toPath(), new File(cp, "app-launcher.xml").toPath());
		l.classPath = cp.getPath();
		l.start();
		assertEquals("1.0.0", l.ask("version"));
	}

	// Job 2
	@Test
	public void laterStartKeepsDeployUnlessEmbeddedIsNewerOrFlagIsMissing() throws Exception {
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		// terminate waits for the process to end; exit code 0 means a normal end before the next
		// start reuses the same port.
		assertEquals(0, l.terminate());

		// With the flag still present, a deleted resource shows whether a later start redeploys:
		// it stays missing, so it does not.
		l.file("conf/sample.properties").delete();
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		assertFalse("redeployed", l.file("conf/sample.properties").exists());
		assertEquals(0, l.terminate());

		// Removing only the flag makes the next start deploy 1.0.0 again, bringing back both the
		// flag and the resource.
		l.file(WORK + "1.0.0.deployed").delete();
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		assertTrue(l.file(WORK + "1.0.0.deployed").exists());
		assertTrue(l.file("conf/sample.properties").exists());
		assertEquals(0, l.terminate());

		// Swapping the embedded package for the site's 1.0.1 makes it newer than the deploy; the
		// start switches to it and the 1.0.0 flag leaves work.
		l.file(EMBEDDED + "sample-1.0.0.zip").delete();
		FileSystemUtils.copyFile(new File(l.site, "sample-1.0.1.zip"), l.file(EMBEDDED));
		l.start();
		assertEquals("1.0.1", l.ask("version"));
		assertFalse(l.file(WORK + "1.0.0.deployed").exists());
	}

	// Job 3
	@Test
	public void resourcesOverwriteButKeepFlaggedFilesAndCleanFlaggedFolders() throws Exception {
		// Files written before the first start play the user's own edits, to be kept or
		// overwritten by the package's resources.
		l.write("conf/sample.properties", "mine");
		l.write("conf/plain.txt", "mine");
		l.write("data/old.txt", "old");
		l.file(EMBEDDED + "sample-1.0.0.zip").delete();
		// A '._keep' marker beside a resource keeps an existing copy, a '._clean' marker beside a
		// folder empties it first, and unflagged files overwrite.
		Launcher.zip(l.file(EMBEDDED + "sample.zip"), "app-meta.properties", "version=1.0.0",
			"lib/sample-app.jar", l.appJar(),
			"resources/conf/sample.properties", "package", "resources/conf/sample.properties._keep", "",
			"resources/conf/extra.properties", "package", "resources/conf/extra.properties._keep", "",
			"resources/conf/plain.txt", "package",
			"resources/data._clean", "", "resources/data/new.txt", "new");
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		// sample.properties existed and is flagged, so "mine" stays; extra.properties is flagged
		// but was missing, so the package copy lands; plain.txt is unflagged, so "package"
		// replaces "mine".
		assertEquals("mine", l.read("conf/sample.properties"));
		assertEquals("package", l.read("conf/extra.properties"));
		assertEquals("package", l.read("conf/plain.txt"));
		// data is flagged for cleaning, so the old file goes before new.txt is copied.
		assertFalse(l.file("data/old.txt").exists());
		assertEquals("new", l.read("data/new.txt"));
		// The markers themselves are not copied into the install.
		assertFalse(l.file("conf/sample.properties._keep").exists());
		assertFalse(l.file("data._clean").exists());
	}

	// Job 4
	@Test
	public void releaseUpdateAutoStartsOnNewerReleaseOfSameVersion() throws Exception {
		// With release updates on auto, the site's 1.0.1 release of 1.0.0 starts instead of the
		// embedded version.
		l.editConfig("<release-update>manual", "<release-update>auto");
		l.start();
		assertEquals("1.0.1", l.ask("version"));
		assertTrue(l.file(WORK + "1.0.1.deployed").exists());
	}

	// Without prop-file, update-site is the repository file's own URL.
	@Test
	public void releaseUpdateAutoReadsUpdateSiteWithoutPropFileOverHttp() throws Exception {
		// Port 0 lets the system pick a free port; the handler serves files straight from the site
		// folder.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			File f = new File(l.site, path);
			// As in common static servers, a file's path ending in '/' is not found.
			boolean found = f.isFile() && !path.endsWith("/");
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(found ? 200 : 404, found ? f.length() : -1);
			if (found) Files.copy(f.toPath(), x.getResponseBody());
			x.close();
		});
		http.start();
		try {
			String url = "http://localhost:" + http.getAddress().getPort() + "/";
			File repository = new File(l.site, "repository-info.xml");
			Launcher.write(repository, Launcher.read(repository).replace("<file>", "<file>" + url));
			// The prop-file attribute is dropped and update-site holds the repository file's own
			// URL.
			l.editConfig("<update-site prop-file=\"repository-info.xml\">file:../site",
				"<update-site>" + url + "repository-info.xml");
			l.editConfig("<release-update>manual", "<release-update>auto");
			l.start();
			assertEquals("1.0.1", l.ask("version"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void versionUpdateAutoStartsOnNewerVersion() throws Exception {
		// With version updates on auto, the newest site version, 1.1.0, starts over the embedded
		// 1.0.0.
		l.editConfig("<version-update>manual", "<version-update>auto");
		l.start();
		assertEquals("1.1.0", l.ask("version"));
	}

	// Job 5
	@Test
	public void versionPublishedWhileRunningIsDeployed() throws Exception {
		l.editConfig("<release-update>manual", "<release-update>auto");
		l.start();
		assertEquals("1.0.1", l.ask("version"));
		// The layout script runs again with a version argument while the launcher is up;
		// waitForVersion then polls until the app reports 1.0.2, with no restart by the test.
		Launcher.run("bash", "stubs/sample.sh", l.dir.getPath(), "1.0.2");
		l.waitForVersion("1.0.2");
		assertEquals("sample.version=1.0.2", l.read("conf/sample.properties").trim());
	}

	// Job 6
	@Test
	public void devModeStartsClassPathAppWithDevVersionOnly() throws Exception {
		l.jvmOptions.add("-Dapplauncher.devmode=true");
		// The app's compiled classes go on the launcher's class path in place of a deployed jar.
		l.classPath = new File(l.dir, "build/classes").getPath();
		l.start();
		// Without dev.version the start ends with this message, and the missing heartbeat log
		// shows the app never ran.
		l.waitForOutput("In DEV_MODE, config-file must have a property 'dev.version' defined");
		assertFalse(l.file("heartbeat.log").exists());
		l.close();

		// The file is rewritten whole, so the console port line is written again beside
		// dev.version.
		l.write("launcher-inf/applauncher.properties", "applauncher.socket.console=" + l.port + "\ndev.version=3.0.0\n");
		l.start();
		assertEquals("3.0.0", l.ask("version"));
		// Dev mode deploys nothing to work; folderIsEmpty also holds for a missing folder.
		assertTrue(FileSystemUtils.folderIsEmpty(l.file(WORK)));
	}

	// Jobs 7 and 8
	@Test
	public void contextGivesArgsConfigAndNewerSiteVersions() throws Exception {
		// Arguments after the class name reach the app, which joins them with a space.
		l.start("one", "two");
		assertEquals("one two", l.ask("args"));
		// The config answer is the port that Launcher wrote into applauncher.properties.
		assertEquals(String.valueOf(l.port), l.ask("config applauncher.socket.console"));
		// askLines reads up to the empty line that the app prints after the list.
		List<String> versions = l.askLines("versions");
		assertEquals(2, versions.size());
		// Only versions newer than the running 1.0.0 are listed, newest first: 1.1.0 as NEW and
		// 1.0.1 as RELEASE, each dated yyyyMMddHHmm, that is 12 digits.
		assertTrue(versions.get(0), versions.get(0).matches("1\\.1\\.0 sample-1\\.1\\.0\\.zip NEW \\d{12}"));
		assertTrue(versions.get(1), versions.get(1).matches("1\\.0\\.1 sample-1\\.0\\.1\\.zip RELEASE \\d{12}"));
	}

	// Job 9
	@Test
	public void updateDeploysNamedOrNewestVersionAndRefusesOthers() throws Exception {
		l.start();
		// The app replies as soon as ctx.update returns, before the new version is up.
		assertEquals("updating to 1.0.1", l.ask("update 1.0.1"));
		// Sent by the instance that the update stops: dropped, so one instance comes up and takes updates.
		assertEquals("restarting", l.ask("restart"));
		l.waitForVersion("1.0.1");
		assertEquals("sample.version=1.0.1", l.read("conf/sample.properties").trim());
		// An error reaches the console as "error: " plus the exception message, so the reply ends
		// with the launcher's text.
		assertTrue(l.ask("update 9.9.9").endsWith("Version '9.9.9' does not exist on repository"));

		// With no name, the newest suitable version, 1.1.0, is taken; once it runs, a second
		// update finds nothing to pick.
		l.ask("update");
		l.waitForVersion("1.1.0");
		assertTrue(l.ask("update").endsWith("There is no suitable version on repository"));
	}

	// Jobs 10, 12 and 13
	@Test
	public void restartStopsLoopsAndStartsNewInstanceOnSamePort() throws Exception {
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		// Two heartbeat lines show the loop is already running before the restart.
		l.waitFor("heartbeats", () -> heartbeats() >= 2);
		assertEquals("restarting", l.ask("restart"));
		// Splitting on the start message gives 3 parts once it appears twice, meaning the new
		// instance's loop has started.
		l.waitFor("second start", () -> l.output().split("Starting 'heartbeat'").length == 3);
		String out = l.output();
		int terminated = out.indexOf("'heartbeat' terminated");
		// The first termination message sits between the two starts, so the old loop stopped
		// before the new one began.
		assertTrue(out, terminated > out.indexOf("Starting 'heartbeat'") && terminated < out.lastIndexOf("Starting 'heartbeat'"));
		assertEquals("1.0.0", l.ask("version"));
		// The count is taken after the restart, so later growth shows the new instance's loop
		// writes heartbeats.
		final int n = heartbeats();
		l.waitFor("more heartbeats", () -> heartbeats() > n);
	}

	/**
	 * The app's heartbeat loop appends one version line per run; "1.0.0\n1.0.0\n" gives 2, and a
	 * missing log gives 0.
	 */
	private int heartbeats() throws Exception {
		return l.file("heartbeat.log").exists() ? l.read("heartbeat.log").split("\n").length : 0;
	}

	// Job 11
	@Test
	public void terminateStopsAppAndEndsLauncher() throws Exception {
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		assertEquals("terminating", l.ask("terminate"));
		assertEquals(0, l.exitCode());
		assertTrue(l.output().contains("'heartbeat' terminated"));
	}

	// Job 12
	@Test
	public void eachConnectionIsServedOnItsOwnThread() throws Exception {
		l.start();
		assertEquals("1.0.0", l.ask("version"));
		// An open connection that sends nothing would block a single serving thread in the app's
		// read loop, so the second ask only gets an answer if connections are served apart.
		try (Socket idle = new Socket("localhost", l.port)) {
			assertEquals("1.0.0", l.ask("version"));
		}
	}

	@Test
	public void endPointWithoutConfiguredSocketIsRefused() throws Exception {
		// With no socket configured, the app's registration of its 'console' end point is refused
		// with this message.
		l.write("launcher-inf/applauncher.properties", "");
		l.start();
		l.waitForOutput("No socket dispatcher with name 'console'");
	}

	// Job 14
	@Test
	public void brokenInstallationEndsStartWithMessage() throws Exception {
		File pack = new File(l.dir, "sample-1.0.0.zip");
		// The package is moved aside, to be put back for the second case.
		Files.move(l.file(EMBEDDED + "sample-1.0.0.zip").toPath(), pack.toPath());
		l.start();
		assertNotEquals(0, l.exitCode());
		assertTrue(l.output().contains("Invalid installation: 'embedded' folder is empty"));

		FileSystemUtils.copyFile(pack, l.file(EMBEDDED));
		// Two files in embedded make the second case.
		FileSystemUtils.copyFile(new File(l.site, "sample-1.0.1.zip"), l.file(EMBEDDED));
		l.start();
		assertNotEquals(0, l.exitCode());
		assertTrue(l.output().contains("'embedded' folder must have one and only one file"));

		// File.delete only removes an empty folder, so the folder is cleared first for the third
		// case.
		FileSystemUtils.clearFolder(l.file(EMBEDDED));
		l.file(EMBEDDED).delete();
		l.start();
		assertNotEquals(0, l.exitCode());
		assertTrue(l.output().contains("Invalid installation: 'embedded' folder is not present"));
		// No heartbeat log means the app never ran in any of the three cases.
		assertFalse(l.file("heartbeat.log").exists());
	}

	@Test
	public void brokenPackageFromSiteIsRefusedAndAppGoesOn() throws Exception {
		byte[] jar = l.appJar();
		// Each site package lacks one piece: b2 has no meta file, b3 an empty version, b4 no lib
		// folder, b5 an empty lib folder.
		Launcher.zip(new File(l.site, "b2.zip"), "lib/sample-app.jar", jar);
		Launcher.zip(new File(l.site, "b3.zip"), "app-meta.properties", "version=", "lib/sample-app.jar", jar);
		Launcher.zip(new File(l.site, "b4.zip"), "app-meta.properties", "version=1.0.4", "resources/a.txt", "");
		Launcher.zip(new File(l.site, "b5.zip"), "app-meta.properties", "version=1.0.5", "lib/", "");
		StringBuilder xml = new StringBuilder("<repository>");
		for (int i = 2; i <= 5; i++) {
			// For i = 2 this adds name 1.0.2 with file b2.zip.
			xml.append("<version><name>1.0." + i + "</name><file>b" + i + ".zip</file><date>202601010000</date></version>");
		}
		Launcher.write(new File(l.site, "repository-info.xml"), xml + "</repository>");
		l.start();
		assertTrue(l.ask("update 1.0.2").endsWith("No 'app-meta.properties' file was found"));
		assertTrue(l.ask("update 1.0.3").endsWith("version attribute is empty."));
		assertTrue(l.ask("update 1.0.4").endsWith("No 'lib' folder was found"));
		assertTrue(l.ask("update 1.0.5").endsWith("'lib' folder is empty"));
		// After all four refusals the running 1.0.0 app and its deploy flag are untouched.
		assertEquals("1.0.0", l.ask("version"));
		assertTrue(l.file(WORK + "1.0.0.deployed").exists());
	}

	@Test
	public void embeddedPackageWithoutLibIsNotStarted() throws Exception {
		l.file(EMBEDDED + "sample-1.0.0.zip").delete();
		Launcher.zip(l.file(EMBEDDED + "sample.zip"), "app-meta.properties", "version=1.0.0", "resources/a.txt", "");
		l.start();
		// The package is refused at the lib check, so neither the flag nor the app's start
		// appears.
		l.waitForOutput("No 'lib' folder was found");
		assertFalse(l.file(WORK + "1.0.0.deployed").exists());
		assertFalse(l.output().contains("Starting application"));
	}
}
