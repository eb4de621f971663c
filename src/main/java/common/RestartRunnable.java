/*
 * Relaunches the program as a new process. It runs java from the current java.home with -jar, the
 * subclass's JAR file and its arguments, and starts it with inherited standard streams.
 */
package common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program's JAR file again with its arguments; meant to run as a shutdown hook.
 */
public abstract class RestartRunnable implements Runnable {

	protected abstract File getJARFile();

	protected abstract String[] getArgs();

	@Override
	public void run() {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
		command.add("-jar");
		command.add(getJARFile().getAbsolutePath());
		// A null argument array adds no arguments.
		if (getArgs() != null) {
			command.addAll(Arrays.asList(getArgs()));
		}
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
