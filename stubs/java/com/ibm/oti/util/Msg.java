/*
 * Stand-in for the host VM's message lookup: the text of a key in the project's
 * com/ibm/oti/util/ExternalMessages.properties, with {0} and {1} filled in.
 */
package com.ibm.oti.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class Msg {
	private static final Properties messages = new Properties();

	static {
		try (InputStream in = Msg.class.getResourceAsStream("ExternalMessages.properties")) {
			if (null != in) {
				messages.load(in);
			}
		} catch (IOException e) {
			// no messages: each key stands for itself
		}
	}

	public static String getString(String key) {
		return messages.getProperty(key, key);
	}

	public static String getString(String key, Object arg) {
		return getString(key, new Object[] { arg });
	}

	public static String getString(String key, Object arg1, Object arg2) {
		return getString(key, new Object[] { arg1, arg2 });
	}

	public static String getString(String key, Object[] args) {
		String text = messages.getProperty(key);
		return (null == text) ? key : MessageFormat.format(text, args);
	}
}
