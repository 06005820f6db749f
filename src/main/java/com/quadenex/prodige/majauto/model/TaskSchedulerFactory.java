package com.quadenex.prodige.majauto.model;

import org.apache.commons.exec.OS;

/**
 * Factory class qui renvoie la bonne classe selon l'OS détecté
 */
public class TaskSchedulerFactory {
	public static TaskScheduler getTaskScheduler() throws Exception {
		TaskScheduler ts = null;
		// Windows is tested first. Any OS that is neither Windows nor Unix throws. A new scheduler
		// is created on each call.
		if(OS.isFamilyWindows()) {
			ts = new WindowsTaskScheduler();
		}else if(OS.isFamilyUnix()) {
			ts = new UnixTaskScheduler();
		}else {
			throw new Exception("OS non supporté");
		}
		return ts;
	}
}
