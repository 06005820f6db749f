/*
 * Scheduled task that moves every layer listed in the service's live FTP index into the archive
 * directory, then empties the live directory and uploads an empty live index. Each layer goes
 * through the static archiveLayer, which Task.archiveLayers also calls, with both index lists
 * changed in place. doInstall and doUninstall register or remove the task with the platform
 * scheduler under TASK_NAME_ARCHIVE. The caller can also ask for the export dates and hashes of
 * all LayerExport entries to be cleared after archiving.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class TaskArchive extends Task {

	public static final String			PARAM_CLEAR_EXPORT_LIST					= "clear_export_list";

	public static final String			VALUE_CLEAR_EXPORT_LIST_TRUE			= "true";
	public static final String			VALUE_CLEAR_EXPORT_LIST_FALSE			= "false";

	public static final String			TASK_NAME_ARCHIVE						= "PRODIGEV2_ARCHIVE";
	public static final String			TASK_OPTION_ARCHIVE						= "--archive";

	public TaskArchive() {
		super(TaskType.ARCHIVE);
	}

	@Override
	protected void initialize() {
	}

	/**
	 * Adds between 270 and 330 to PRODIGE_POSTGIS_TASK_TIME through Utility.addMinutesToHour. For
	 * example, Math.random() = 0.5 gives 270 + round(0.5 × 60) = 300. If the addition throws, the
	 * base time is returned unchanged.
	 */
	public static String getNewStartTime() {
		int m = 270;
		int M = 330;
		int mn = m + (int) Math.round(Math.random() * (M - m));
		String newHour = PRODIGE_POSTGIS_TASK_TIME;
		try {
			newHour = Utility.addMinutesToHour(newHour, mn);
		} catch (Exception e) {
			Logger.warn("Impossible de générer une nouvelle heure");
		}
		return newHour;
	}

	/**
	 * The synchronized methods lock the instance, so doExecute, doInstall and doUninstall never
	 * overlap on one TaskArchive. The static archiveLayer takes no lock.
	 */
	@Override
	public synchronized Status doExecute(HashMap<String, String> params) {
		Status status = Status.OK();
		Logger.info(">>> Début de l'archivage des couches");
		FTPUtil ftp;
		try {
			ftp = FTPManager.getConnection();
			if (ftp == null || !ftp.checkConnection()) {
				throw new Exception("Échec de la connexion");
			}
		} catch (Exception e) {
			return FTPManager.getUnableToConnectStatus(e.getMessage());
		}
		String service = AppParameterManager.getInstance().getParameter("auth_service");
		String service_filename = service + ".ini";
		if (service.isEmpty()) {
			ftp.disconnect();
			Logger.error("Action impossible : le nom du service ne doit pas être vide");
			return Status.ERROR("Action impossible : le nom du service ne doit pas être vide");
		}
		Logger.info("service : " + service);
		createServiceDirectories(ftp, service);
		List<String[]> archive_entries = readCsvEntries(ftp, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", service_filename);
		List<String[]> old_entries = readCsvEntries(ftp, "/" + service + "/", service_filename);
		old_entries = cleanCSVEntries(ftp, old_entries, "/" + service + "/");
		// archiveLayer removes rows from old_entries, so the loop runs over a separate list of
		// cloned rows. The lookup inside archiveLayer goes by name, so the clones only supply
		// layer names.
		List<String[]> old_entries_copy = new ArrayList<String[]>();
		for (String[] old_entry : old_entries) {
			old_entries_copy.add(old_entry.clone());
		}
		for (String[] old_entry : old_entries_copy) {
			String layerName = Utility.csvGetValue(old_entry, Utility.CSV_ENTRY_NAME);
			archiveLayer(ftp, service, layerName, old_entries, archive_entries, null);
		}
		saveAndUploadCsvFile(ftp, service_filename, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", archive_entries);
		// After archiving, every file left in /service, index included, is deleted, even files
		// whose move failed. An empty index is then uploaded.
		ftp.cd("/" + service);
		for (String fname : ftp.list()) {
			ftp.delete(fname);
		}
		saveAndUploadCsvFile(ftp, service_filename, "/" + service + "/", new ArrayList<String[]>());

		// Export fields are cleared only when the parameter equals "true" exactly. A missing map
		// or key leaves them untouched.
		if (params != null && params.keySet().contains(PARAM_CLEAR_EXPORT_LIST) && params.get(PARAM_CLEAR_EXPORT_LIST).equals(VALUE_CLEAR_EXPORT_LIST_TRUE)) {
			// -- Réinitialisation des champs dates et signature de la
			// -- liste des dépôts
			Logger.info("réinitialisation des dates et signatures des couches de la liste des dépôts");
			for (LayerExport layer : LayersListExport.getInstance().getLayers()) {
				layer.setExportDate("");
				layer.setHash("");
			}
			LayersListExport.getInstance().saveConfig();
			LayersListExport.getInstance().notifyChanges();
		}
		Logger.info("<<< Fin de l'archivage des couches");
		// The import list is refreshed over the same connection before it is closed.
		TaskImport.updateImportList(ftp);
		ftp.disconnect();
		return status;
	}

	@Override
	public synchronized Status doInstall(HashMap<String, String> params) {
		Status status = Status.OK();
		try {
			// The run time comes from the time_archive_task parameter. A scheduler exception
			// becomes an ERROR status instead of propagating.
			String time = AppParameterManager.getInstance().getParameter("time_archive_task");
			status = TaskSchedulerFactory.getTaskScheduler().installTask(TASK_NAME_ARCHIVE, time, TASK_OPTION_ARCHIVE);
		} catch (Exception e) {
			e.printStackTrace();
			status = Status.ERROR("Impossible d'installer la tâche planifiée : " + e.getMessage());
		}
		return status;
	}

	@Override
	public synchronized Status doUninstall(HashMap<String, String> params) {
		Status status = Status.OK();
		try {
			// A scheduler exception is turned into an ERROR status, the same way as in doInstall.
			status = TaskSchedulerFactory.getTaskScheduler().uninstallTask(TASK_NAME_ARCHIVE);
		} catch (Exception e) {
			e.printStackTrace();
			status = Status.ERROR("Impossible de désinstaller la tâche planifiée : " + e.getMessage());
		}
		return status;
	}

	/**
	 * Moves the first entry for layerName from the live index to the archive index. Columns: 0
	 * name, 1 file, 2 mail, 3 datetime, 4 compared for identity. Returns true when archive_entries
	 * changed. With files null, the files are found by listing the service directory for the
	 * file's base name.
	 */
	public static boolean archiveLayer(FTPUtil ftp, String service, String layerName, List<String[]> old_entries, List<String[]> archive_entries, List<File> files) {
		boolean archives_updated = false;
		// No matching live row means no FTP action, and the method returns false.
		List<String[]> old_layer = Utility.csvHasEntry(old_entries, Utility.CSV_ENTRY_NAME, layerName);
		if (old_layer.size() > 0) {
			boolean do_archive = true;
			String layerFilename = Utility.csvGetValue(old_layer.get(0), Utility.CSV_ENTRY_FILE);
			List<String[]> archives = Utility.csvHasEntry(archive_entries, Utility.CSV_ENTRY_NAME, layerName);
			for (String[] entry : archives) {
				// do_archive stays true only if no existing archive row carries the same hash.
				// With no archive rows it stays true.
				do_archive &= !Utility.csvGetValue(old_layer.get(0), Utility.CSV_ENTRY_HASH).equals(Utility.csvGetValue(entry, Utility.CSV_ENTRY_HASH));
			}

			if (do_archive) {
				// Only the first two matching rows are compared. When both dates are equal, or the
				// first is older, the first is removed; it is the second only if the first date is
				// later.
				if (archives.size() == AppParameterManager.NB_MAX_ARCHIVES) {
					// il y a déjà 2 archives : supprimer l'archive la plus
					// vieille
					Date t0 = Utility.StringDatetimeToDate(Utility.csvGetValue(archives.get(0), Utility.CSV_ENTRY_DATE));
					Date t1 = Utility.StringDatetimeToDate(Utility.csvGetValue(archives.get(1), Utility.CSV_ENTRY_DATE));
					String[] entryToReplace = archives.get(0);
					if (t0.after(t1)) {
						entryToReplace = archives.get(1);
					}
					ftp.cd("/" + ARCHIVES_DIRECTORY + "/" + service);
					List<String> fnames = ftp.list(FilenameUtils.getBaseName(Utility.csvGetValue(entryToReplace, Utility.CSV_ENTRY_FILE)));
					for (String fname : fnames) {
						ftp.delete("/" + ARCHIVES_DIRECTORY + "/" + service + "/" + fname);
					}
					archive_entries.remove(entryToReplace);
					// The flag is set here even if the later move fails, because the old archive
					// is already gone.
					archives_updated = true;
				}

				boolean err = false;
				// Prefixing with the current epoch milliseconds keeps archived names apart. For
				// example, 1000 turns "roads.shp" into "1000_roads.shp".
				String prefix = new Date().getTime() + "_";
				List<String> fnames = new ArrayList<String>();
				if (files != null) {
					for (File f : files) {
						fnames.add(f.getName());
					}
				} else {
					ftp.cd("/" + service);
					fnames = ftp.list(FilenameUtils.getBaseName(layerFilename));
				}
				for (String fname : fnames) {
					// A rename moves each file from /service/ into the archive directory under its
					// prefixed name.
					if (!ftp.rename("/" + service + "/" + fname, "/" + ARCHIVES_DIRECTORY + "/" + service + "/" + prefix + fname)) {
						err = true;
						Logger.error("Échec de transfert du fichier dans les archives : " + service + "/" + fname);
					}
				}
				if (!err) {
					String[] arch = old_layer.get(0);
					arch = Utility.csvSetValue(arch, Utility.CSV_ENTRY_FILE, prefix + layerFilename);
					arch = Utility.csvSetValue(arch, Utility.CSV_ENTRY_DATE, Utility.DateToStringDatetime(new Date()));
					arch = Utility.csvSetValue(arch, Utility.CSV_ENTRY_MAIL, AppParameterManager.getInstance().getParameter("auth_mail"));
					archive_entries.add(arch);
					archives_updated = true;
					old_entries.removeAll(old_layer);
					String fileSpec = FilenameUtils.getBaseName(layerFilename) + ".*";
					Logger.info(layerName + " : la couche a été déplacée dans les archives (/" + ARCHIVES_DIRECTORY + "/" + service + "/" + prefix + fileSpec + ")");
				} else {
					// On any failed rename, every prefixed name is deleted from the archive
					// directory and both index lists keep their rows.
					for (String fname : fnames) {
						ftp.delete("/" + ARCHIVES_DIRECTORY + "/" + service + "/" + prefix + fname);
					}
				}

			} else {
				// The archive already holds this content, so the live files and rows are only
				// deleted and archive_entries is not changed.
				Logger.info(layerName + " : archivage non requis; une couche identique existe déjà dans les archives");
				List<String> fnames = new ArrayList<String>();
				if (files != null) {
					for (File f : files) {
						fnames.add(f.getName());
					}
				} else {
					ftp.cd("/" + service);
					fnames = ftp.list(FilenameUtils.getBaseName(layerFilename));
				}
				for (String fname : fnames) {
					ftp.delete("/" + service + "/" + fname);
				}
				old_entries.removeAll(old_layer);
				Logger.info(layerName + " : la couche a été supprimée du serveur FTP");
			}

		}
		return archives_updated;
	}
}
