/*
 * Thin static facade over one log4j logger named "ProdigeMajAuto": configure stores the log file
 * path in the log.path system property, fetches the logger and sets its level to DEBUG, after
 * which the level methods forward messages to it.
 */
package com.quadenex.prodige.majauto;

import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;

import org.apache.log4j.Level;

public class Logger {

	private static org.apache.log4j.Logger logger = null;

	public static void configure(boolean debug) {

		//Détermination du chemin du fichier de log
		try {
			System.setProperty("log.path", Utility.getUserDir().getAbsolutePath()+File.separator+"pma-log.log");
		} catch (Exception e) {
			e.printStackTrace();
		}

		logger = org.apache.log4j.Logger.getLogger("ProdigeMajAuto");
		getLogger().setLevel(Level.DEBUG);
	}

	public static String getLogPath() {
		return System.getProperty("log.path");
	}
	
	public static org.apache.log4j.Logger getLogger() {
		return logger;
	}

	/**
	 * configure must run first, because logger starts null and every level method dereferences it.
	 */
	public static void debug(String message) {
		logger.debug(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void warn(String message) {
		logger.warn(message);
	}

	public static void error(String message) {
		logger.error(message);
	}

}
