/*
 * Installs, removes and checks daily cron entries for the current user by running shell pipelines
 * on the crontab through /bin/sh. installTask first calls uninstallTask, then appends a line
 * ending with the tag " # name". uninstallTask and isInstalled find entries by that tag.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.util.HashMap;

/**
 * Planificateur de tâches pour Unix
 */
public class UnixTaskScheduler implements TaskScheduler {

	@Override
	public Status installTask(String taskName, String time, String options) {
		// Dropping any earlier entry with the same tag keeps one line per task name; its status is
		// ignored, so installation goes on even if removal failed.
		this.uninstallTask(taskName);
		
		// A time such as "02:30" splits into ["02", "30"]; parts beyond the first two, as in
		// "02:30:15", are ignored.
		String[] chunks = time.split(":");
		if(chunks.length < 2) {
			Logger.error("Impossible d'installer la tâche planifiée : mauvais format d'heure (" + time + ")");
			return Status.ERROR("Impossible d'installer la tâche planifiée : mauvais format d'heure (" + time + ")");
		}		
		// Cron lists the minute before the hour, so "02:30" gives "30 02 * * * ", a run every day
		// at that time.
		String task = chunks[1] + " " + chunks[0] + " * * * ";
		task += Utility.getLauncher() + " " + options + " # " + taskName;
		
		// crontab -l prints the current entries, echo adds the new line after them, and the whole
		// output replaces the crontab through "crontab -".
		String cmd = "(/usr/bin/crontab -l; /bin/echo \"" + task + "\") | /usr/bin/crontab - 2> /dev/null";
		String[] cmds = {"/bin/sh", "-c", cmd};
		try {
			if(!Utility.runCmd(cmds)) {
				Logger.error("Impossible d'installer la tâche planifiée : échec de la commande (" + cmd + ")");
				return Status.ERROR("Impossible d'installer la tâche planifiée");
			}
		}catch(Exception e) {
			Logger.error("Impossible d'installer la tâche planifiée : " + e.getMessage());
			return Status.ERROR("Impossible d'installer la tâche planifiée");
		}
		Logger.info(taskName + " : la tâche planifiée a été créée (" + time + ")");
		return Status.OK();
	}

	@Override
	public Status uninstallTask(String taskName) {
		// sed deletes only the lines ending with the tag " # name" written by installTask.
		String cmd = "/usr/bin/crontab -l | /bin/sed '/ # " + taskName + "$/d' | /usr/bin/crontab - 2> /dev/null";
		String[] cmds = {"/bin/sh", "-c", cmd};
		try {
			if(!Utility.runCmd(cmds)) {
				Logger.error("Impossible de supprimer la tâche : échec de la commande (" + cmd + ")");
				return Status.ERROR("Impossible de désinstaller la tâche planifiée");
			}
		}catch(Exception e) {
			Logger.error("Impossible de désinstaller la tâche planifiée : " + e.getMessage());
			return Status.ERROR("Impossible de désinstaller la tâche planifiée");
		}
		Logger.info(taskName + " : la tâche planifiée a été supprimée");
		return Status.OK();
	}

	@Override
	public boolean isInstalled(String taskName) {
		// grep keeps only the lines ending with the tag " # name" written by installTask.
		String cmd = "/usr/bin/crontab -l | /bin/grep ' # " + taskName + "$'";
		String[] cmds = {"/bin/sh", "-c", cmd};
		try {
			HashMap<String, Object> ret = Utility.runCmdWithOutput(cmds);
			// A missing or false "return" counts as no match, so the task is reported as not
			// installed.
			boolean ok = ret.get("return") != null && (Boolean)ret.get("return");
			String out = ret.get("out") != null ? (String)ret.get("out") : "";
			// Case-insensitive, and the name is used as a regex.
			if(ok && out.toLowerCase().matches(".*" + taskName.toLowerCase() + ".*"))
				return true;
		}catch(Exception e) {
			Logger.error("Échec de l'exécution de la commande : " + e.getMessage());
		}
		// Any exception is logged and also reported as not installed.
		return false;
	}

}
