/*
 * Keeps three independent busy flags, one per kind of task (depot, retrait, FTP), as static state
 * shared by the whole program. The int-keyed methods dispatch on the LOCK_ constants to per-flag
 * methods that read or write the flag under the class monitor, so every thread sees each write.
 * Checking and setting are separate calls, and a flag stays set until unlock is called with the
 * same type.
 */
package com.quadenex.prodige.majauto;

import com.quadenex.prodige.majauto.model.Status;

public class Lock {

	public static final int LOCK_DEPOT = 0;
	public static final int LOCK_RETRAIT = 1;
	public static final int LOCK_FTP = 2;

	private static boolean lockDepot = false;
	private static boolean lockRetrait = false;
	private static boolean lockFtp = false;

	/**
	 * One shared warning status that callers can return when a flag is already set.
	 */
	public static final Status LOCKED_STATUS = Status.WARNING("Veuillez attendre un moment, une autre tâche est déjà en cours d'exécution");

	/**
	 * An int outside 0 to 2 is logged and reported as unlocked, so a bad type never blocks a task.
	 */
	public static boolean isLocked(int locktype) {
		switch (locktype) {
		case LOCK_DEPOT : return isLockedDepot();
		case LOCK_RETRAIT : return isLockedRetrait();
		case LOCK_FTP : return isLockedFtp();
		default :
			Logger.error("(Lock.isLocked) verrou introuvale : "+locktype);
			return false;
		}
	}

	public static void lock(int locktype) {
		switch (locktype) {
		case LOCK_DEPOT : lockDepot(); break;
		case LOCK_RETRAIT : lockRetrait(); break;
		case LOCK_FTP : lockFtp(); break;
		default :
			Logger.error("(Lock.lock) verrou introuvale : "+locktype);
		}
	}

	public static void unlock(int locktype) {
		switch (locktype) {
		case LOCK_DEPOT : unlockDepot(); break;
		case LOCK_RETRAIT : unlockRetrait(); break;
		case LOCK_FTP : unlockFtp(); break;
		default :
			Logger.error("(Lock.unlock) verrou introuvale : "+locktype);
		}
	}

	public static synchronized void lockDepot() {
		lockDepot = true;
	}

	public static synchronized void unlockDepot() {
		lockDepot = false;
	}

	public static synchronized boolean isLockedDepot() {
		return lockDepot;
	}

	public static synchronized void lockRetrait() {
		lockRetrait = true;
	}

	public static synchronized void unlockRetrait() {
		lockRetrait = false;
	}

	public static synchronized boolean isLockedRetrait() {
		return lockRetrait;
	}

	public static synchronized void lockFtp() {
		lockFtp = true;
	}

	public static synchronized void unlockFtp() {
		lockFtp = false;
	}

	public static synchronized boolean isLockedFtp() {
		return lockFtp;
	}

}
