/*
 * Reads the launch body in a fixed order (three UTF strings, an int count, then that many UTF
 * words), keeps the words joined by spaces as commandLine, and parses them into the
 * package-visible fields. Parsing stops at the first word that is not an option: that word is the
 * main class and every later word is an argument. Sizes and -Xlimit amounts go through parseSize,
 * and the class path is turned into URLs resolved against the working directory. Msg here is the
 * imported com.ibm.oti.util.Msg, because a single-type import shadows the package's own Msg.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the body of a launch message (auth, launcher pid, working directory, then the arguments
 * typed after the launcher's name) and parses the arguments like a java command line. An
 * IllegalArgumentException carries the message the launcher shows.
 */
class ParameterParser {
	private final String auth;
	final String launcherPID;
	final String workingDirectory;
	final String commandLine;

	URL[] classPath;
	final Properties properties = new Properties();
	long heapMinimum = 0;
	long heapMaximum = Runtime.getRuntime().maxMemory();
	final RCMResourceUsage reservation = new RCMResourceUsage();
	final RCMResourceUsage limit = new RCMResourceUsage();
	final List<String> javaagents = new ArrayList<String>();
	String mainClass;
	String[] args;

	ParameterParser(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		auth = data.readUTF();
		launcherPID = data.readUTF();
		workingDirectory = data.readUTF();
		// A negative count makes the array creation throw NegativeArraySizeException.
		String[] words = new String[data.readInt()];
		for (int i = 0; i < words.length; i++) {
			words[i] = data.readUTF();
		}
		commandLine = String.join(" ", words);
		parse(words);
	}

	String getAuth() {
		return auth;
	}

	private void parse(String[] words) {
		String path = ".";
		int i = 0;
		// The for update also runs after the main class is found, so i ends just past it. For
		// example, {"-cp","lib","Foo","a"} sets path to "lib" at i=1, mainClass to "Foo" at i=2,
		// leaves i=3, and args becomes {"a"}.
		for (; i < words.length && null == mainClass; i++) {
			String word = words[i];
			if (word.equals("-cp") || word.equals("-classpath")) {
				// A -cp or -classpath given as the last word has no value, so it is rejected.
				if (++i == words.length) {
					throw new IllegalArgumentException(Msg.getString("T0U", word));
				}
				path = words[i];
			} else if (word.startsWith("-D") && word.length() > 2) {
				int equalSign = word.indexOf('=');
				// "-Dfoo=bar" sets foo to "bar", and "-Dfoo" sets foo to the empty string.
				if (equalSign > 0) {
					properties.setProperty(word.substring(2, equalSign), word.substring(equalSign + 1));
				} else {
					properties.setProperty(word.substring(2), "");
				}
			} else if (word.startsWith("-Xms")) {
				heapMinimum = parseSize(word, word.substring(4));
			} else if (word.startsWith("-Xmx")) {
				heapMaximum = parseSize(word, word.substring(4));
			} else if (word.startsWith("-Xlimit:")) {
				parseLimit(word);
			} else if (word.startsWith("-javaagent:")) {
				// the jar is resolved against the working directory, its options are kept
				String agent = word.substring(11);
				int equalSign = agent.indexOf('=');
				String jar = (equalSign < 0) ? agent : agent.substring(0, equalSign);
				javaagents.add(Paths.get(workingDirectory).resolve(jar) + agent.substring(jar.length()));
			} else if (word.equals("-help") || word.equals("-?")) {
				// -help, -? and -version choose a main class, so option parsing ends there and any
				// later words become that class's arguments.
				mainClass = JavaHelp.class.getName();
			} else if (word.equals("-version")) {
				mainClass = JavaAdmin.class.getName();
			} else if (word.startsWith("-")) {
				throw new IllegalArgumentException(Msg.getString("T0Q", word));
			} else {
				mainClass = word;
			}
		}
		if (null == mainClass) {
			throw new IllegalArgumentException(Msg.getString("T0R"));
		}
		args = Arrays.copyOfRange(words, i, words.length);
		// With no -cp, the single entry "." stands for the working directory.
		String[] entries = path.split(File.pathSeparator);
		classPath = new URL[entries.length];
		for (int e = 0; e < entries.length; e++) {
			// Path.resolve keeps an absolute entry as it is and joins a relative one to the
			// working directory.
			Path entry = Paths.get(workingDirectory).resolve(entries[e]).normalize();
			try {
				classPath[e] = entry.toFile().toURI().toURL();
			} catch (MalformedURLException ex) {
				throw new IllegalArgumentException(Msg.getString("T0U", entries[e]));
			}
		}
		// These are set after the loop, so they override any -Duser.dir or -Djava.class.path.
		properties.setProperty("user.dir", workingDirectory);
		properties.setProperty("java.class.path", path);
	}

	/**
	 * A number with an optional k, m or g (units of 1024).
	 */
	private static long parseSize(String option, String size) {
		long unit = 1;
		String digits = size;
		if (!size.isEmpty()) {
			// "512m" ends in 'm' (index 1 in "kmg"), so unit = 1 << 20 and the result is 512 ×
			// 1048576 = 536870912. An empty size reaches Long.parseLong(""), which throws.
			int u = "kmg".indexOf(Character.toLowerCase(size.charAt(size.length() - 1)));
			if (u >= 0) {
				unit = 1L << (10 * (u + 1));
				digits = size.substring(0, size.length() - 1);
			}
		}
		try {
			return Long.parseLong(digits) * unit;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(Msg.getString("T0U", option));
		}
	}

	/**
	 * -Xlimit:<resource>=[<reservation>-]<limit>; an omitted reservation is 0.
	 */
	private void parseLimit(String option) {
		String spec = option.substring(8);
		int equalSign = spec.indexOf('=');
		if (equalSign < 0) {
			throw new IllegalArgumentException(Msg.getString("T0U", option));
		}
		String amounts = spec.substring(equalSign + 1);
		int dash = amounts.indexOf('-');
		// "-Xlimit:cpu=10-50" gives reserved 10 and limited 50. Without a dash, dash is -1, so
		// substring(0) uses the whole amount as the limit.
		long reserved = (dash < 0) ? 0 : parseSize(option, amounts.substring(0, dash));
		long limited = parseSize(option, amounts.substring(dash + 1));
		// The resource names are matched case-sensitively, and any other name is rejected.
		switch (spec.substring(0, equalSign)) {
		case "thread":
			reservation.setThread(reserved);
			limit.setThread(limited);
			break;
		case "cpu":
			reservation.setCpu(reserved);
			limit.setCpu(limited);
			break;
		case "diskRead":
			reservation.setDiskRead(reserved);
			limit.setDiskRead(limited);
			break;
		case "diskWrite":
			reservation.setDiskWrite(reserved);
			limit.setDiskWrite(limited);
			break;
		case "netRead":
			reservation.setNetRead(reserved);
			limit.setNetRead(limited);
			break;
		case "netWrite":
			reservation.setNetWrite(reserved);
			limit.setNetWrite(limited);
			break;
		default:
			throw new IllegalArgumentException(Msg.getString("T0U", option));
		}
	}
}
