/*
 * Stand-in for the application that a launcher user writes: the class named by bootstrap-class,
 * shipped in lib/ of a package. It only uses the context that the launcher hands it: a console
 * on the "console" socket end point and a "heartbeat" loop that logs the running version.
 */
package sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

import br.com.meldaria.applauncher.IAppContext;
import br.com.meldaria.applauncher.IApplication;
import br.com.meldaria.applauncher.ISocketEndPoint;
import br.com.meldaria.applauncher.ProgrammLoop;
import br.com.meldaria.applauncher.Version;

public class SampleApp implements IApplication, ISocketEndPoint {
	private IAppContext ctx;
	private final CountDownLatch stopped = new CountDownLatch(1);

	public void init(final IAppContext ctx) {
		this.ctx = ctx;
		ctx.setSocketEndPoint("console", this);
		ProgrammLoop heartbeat = new ProgrammLoop("heartbeat").setTask(new Runnable() {
			public void run() {
				try (Writer w = new FileWriter(new File("heartbeat.log"), true)) {
					w.write(ctx.getVersion() + "\n");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		heartbeat.setSleepTime(1000);
		ctx.addProgrammLoop(heartbeat);
	}

	public void run() {
		try {
			stopped.await();
		} catch (InterruptedException e) {
		}
	}

	public void stop() {
		stopped.countDown();
	}

	public void onAccept(Socket conn) throws Exception {
		try (Socket s = conn) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				try {
					answer(line.trim(), out);
				} catch (RuntimeException e) {
					out.println("error: " + e.getMessage());
				}
			}
		}
	}

	private void answer(String command, PrintWriter out) {
		String[] words = command.split("\\s+", 2);
		String arg = words.length > 1 ? words[1] : null;
		if (command.equals("version")) {
			out.println(ctx.getVersion());
		} else if (command.equals("args")) {
			out.println(String.join(" ", ctx.getProgrammArgs()));
		} else if (words[0].equals("config") && arg != null) {
			out.println(ctx.getConfig().getProperty(arg));
		} else if (command.equals("versions")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			for (Version v : ctx.getNewAvailableVersions()) {
				String type = v.getType() == Version.Type.NEW ? "NEW" : "RELEASE";
				out.println(v.getVersion() + " " + v.getFileName() + " " + type + " " + sdf.format(v.getFileDate()));
			}
			out.println();
		} else if (words[0].equals("update")) {
			ctx.update(arg);
			out.println("updating to " + (arg == null ? "the newest suitable version" : arg));
		} else if (command.equals("restart")) {
			ctx.restart();
			out.println("restarting");
		} else if (command.equals("terminate")) {
			ctx.terminate();
			out.println("terminating");
		} else {
			out.println("unknown command: " + command);
		}
	}
}
