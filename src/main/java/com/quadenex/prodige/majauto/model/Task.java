/*
 * Abstract base for the scheduled tasks of the three TaskType kinds, plus static helpers that keep
 * per-service layer files and an index file named service + ".ini" on the FTP server. Live files
 * and their index sit in /service/, archived ones in /Archives/service/. removeRemoteLayers,
 * removeRemoteArchivedLayers and archiveLayers each follow the same sequence: connect, create the
 * directories, read the index into a list of String[] rows, change files and rows, upload the
 * rewritten index, disconnect. execute sets the isExecuting flag around the subclass's doExecute.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class Task {

	public static final String			ARCHIVES_DIRECTORY						= "Archives";

	public static final String			PRODIGE_POSTGIS_TASK_TIME				= "23:30:00";

	public static enum TaskType {
		EXPORT, IMPORT, ARCHIVE
	};

	protected TaskType					taskType;

	private boolean						isExecuting;
	private boolean						isInstalling;

	public Task(TaskType taskType) {
		this.taskType = taskType;
		this.isExecuting = false;
		this.isInstalling = false;
		// initialize() runs from this constructor, so in a subclass it runs before that subclass's
		// own field initializers and constructor body.
		initialize();
	}

	public TaskType getType() {
		return this.taskType;
	}

	public boolean isExecuting() {
		return this.isExecuting;
	}

	public boolean isInstalling() {
		return this.isInstalling;
	}

	protected abstract void initialize();

	protected abstract Status doExecute(HashMap<String, String> params);

	protected abstract Status doInstall(HashMap<String, String> params);

	protected abstract Status doUninstall(HashMap<String, String> params);

	protected void executeBegin() {
		this.isExecuting = true;
	}

	protected void executeComplete() {
		this.isExecuting = false;
	}

	/**
	 * isExecuting is true only while doExecute is running and is cleared when it returns.
	 */
	public Status execute(HashMap<String, String> params) {
		this.executeBegin();
		Status status = doExecute(params);
		this.executeComplete();
		return status;
	}

	public Status install(HashMap<String, String> params) {
		Status status = doInstall(params);
		return status;
	}

	/**
	 * Any exception raised while getting or querying the scheduler is reported as not installed.
	 */
	public static boolean isInstalled(String taskName) {
		try {
			return TaskSchedulerFactory.getTaskScheduler().isInstalled(taskName);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The first cd makes service and Archives siblings under the root, and the second makes
	 * Archives/service. The working directory is left at /Archives/service, so callers cd before
	 * relying on a path.
	 */
	protected static void createServiceDirectories(FTPUtil ftp, String service) {
		ftp.cd("/");
		ftp.mkdir(service);
		ftp.mkdir(ARCHIVES_DIRECTORY);
		ftp.cd(ARCHIVES_DIRECTORY);
		ftp.mkdir(service);
	}

	/**
	 * Drops rows whose file column is set but not found in basepath; rows with no file value are
	 * kept. The passed list itself is changed and returned.
	 */
	protected static List<String[]> cleanCSVEntries(FTPUtil ftp, List<String[]> entries, String basepath) {
		List<String[]> toRemove = new ArrayList<String[]>();
		ftp.cd(basepath);
		for (String[] entry : entries) {
			String filename = Utility.csvGetValue(entry, Utility.CSV_ENTRY_FILE);
			if (!(filename == null) && !ftp.fileExists(filename)) {
				toRemove.add(entry);
			}
		}
		// Removal happens after the loop because removing from entries inside its own for-each
		// would throw ConcurrentModificationException.
		for (String[] entry : toRemove) {
			entries.remove(entry);
		}
		return entries;
	}

	/**
	 * Replaces rows by name and changes old_entries in place. Example: old [A, B] and new [B']
	 * with B' named like B gives [A, B'].
	 */
	protected static List<String[]> addNewEntries(List<String[]> old_entries, List<String[]> new_entries) {
		List<String[]> toRemove = new ArrayList<String[]>();
		for (String[] entry : new_entries) {
			List<String[]> entries = Utility.csvHasEntry(old_entries, Utility.CSV_ENTRY_NAME, Utility.csvGetValue(entry, Utility.CSV_ENTRY_NAME));
			toRemove.addAll(entries);
		}
		old_entries.removeAll(toRemove);
		old_entries.addAll(new_entries);
		return old_entries;
	}

	/**
	 * The working directory stays at basepath afterwards, and later ftp.list calls depend on that.
	 * An unreadable file gives an empty list, so callers can always iterate.
	 */
	protected static List<String[]> readCsvEntries(FTPUtil ftp, String basepath, String filename) {
		ftp.cd(basepath);
		List<String[]> entries = null;
		File file = Utility.createTemporaryFile(filename);
		ftp.download(filename, file);
		entries = Utility.readCSV(file);
		if (entries == null) {
			Logger.warn("Échec de lecture du fichier distant : " + basepath + filename);
			entries = new ArrayList<String[]>();
		}
		file.delete();
		return entries;
	}

	/**
	 * A failed local write is only warned about, and the upload is still attempted. The cd is
	 * needed because upload takes only the local file, which keeps the index name.
	 */
	protected static void saveAndUploadCsvFile(FTPUtil ftp, String filename, String basepath, List<String[]> entries) {
		File file = Utility.createTemporaryFile(filename);
		if (!Utility.writeCSV(file, entries)) {
			Logger.warn("Échec d'écriture du fichier distant : " + basepath + file.getName());
		}
		ftp.cd(basepath);
		if (!ftp.upload(file)) {
			Logger.error("Échec de transfert du fichier distant : " + basepath + file.getName());
		}
		file.delete();
	}

	public static Status removeRemoteLayers(LayersList<? extends Layer> layersList, Collection<? extends Layer> layers) {
		Status status = Status.OK();
		Logger.info(">>> Suppression de couches sur le serveur FTP");
		FTPUtil ftp;
		try {
			ftp = FTPManager.getConnection();
			if (ftp == null || !ftp.checkConnection()) {
				throw new Exception("Échec de la connexion");
			}
		} catch (Exception e) {
			return FTPManager.getUnableToConnectStatus(e.getMessage());
		}
		// The service name builds every remote path, so an empty name stops the work before any
		// directory is created.
		String service = AppParameterManager.getInstance().getParameter("auth_service");
		String service_filename = service + ".ini";
		if (service.isEmpty()) {
			ftp.disconnect();
			Logger.error("Action impossible : le nom du service ne doit pas être vide");
			return Status.ERROR("Action impossible : le nom du service ne doit pas être vide");
		}
		Logger.info("service : " + service);
		createServiceDirectories(ftp, service);
		List<String[]> old_entries = readCsvEntries(ftp, "/" + service + "/", service_filename);
		// Stale rows are dropped before matching, so the uploaded index lists only files that
		// still exist.
		old_entries = cleanCSVEntries(ftp, old_entries, "/" + service + "/");
		for (Layer layer : layers) {
			List<String[]> entries = Utility.csvHasEntry(old_entries, Utility.CSV_ENTRY_NAME, layer.getName());
			List<File> files = layer.getAllFiles();
			for (File f : files) {
				// Files are matched by bare name in /service/, whatever local directory they came
				// from.
				ftp.delete("/" + service + "/" + f.getName());
			}
			// This removes every index row with the layer's name, not only the first.
			old_entries.removeAll(entries);
			if (layer instanceof LayerExport) {
				((LayerExport) layer).setExportDate("");
				((LayerExport) layer).setHash("");
			}
			Logger.info(layer.getName() + " : la couche a été supprimée du serveur FTP");
		}
		// The layer list config is saved and notified before the index is uploaded, so a failed
		// upload still leaves the cleared export fields saved locally.
		layersList.saveConfig();
		layersList.notifyChanges();
		saveAndUploadCsvFile(ftp, service_filename, "/" + service + "/", old_entries);
		Logger.info("<<< Suppression de couches sur le serveur FTP");
		ftp.disconnect();
		return status;
	}

	public static Status removeRemoteArchivedLayers(LayersList<? extends Layer> layersList, Collection<? extends Layer> layers) {
		Status status = Status.OK();
		Logger.info(">>> Suppression des archives sur le serveur FTP");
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
		for (Layer layer : layers) {
			List<String[]> entries = Utility.csvHasEntry(archive_entries, Utility.CSV_ENTRY_NAME, layer.getName());
			for (String[] entry : entries) {
				String layerFilename = Utility.csvGetValue(entry, Utility.CSV_ENTRY_FILE);
				// No cd precedes this list call: it lists the working directory /Archives/service/
				// that readCsvEntries left, using the base name of the file column. For example,
				// "1000_roads.shp" gives "1000_roads".
				List<String> fnames = ftp.list(FilenameUtils.getBaseName(layerFilename));
				for (String fname : fnames) {
					ftp.delete("/" + ARCHIVES_DIRECTORY + "/" + service + "/" + fname);
				}
				String fileSpec = FilenameUtils.getBaseName(layerFilename) + ".*";
				Logger.info(layer.getName() + " : l'archive a été supprimée du serveur FTP (/" + ARCHIVES_DIRECTORY + "/" + service + "/" + fileSpec + ")");
			}
			archive_entries.removeAll(entries);
		}
		// Only the archive index is rewritten, and the live index in /service/ is left as it was.
		saveAndUploadCsvFile(ftp, service_filename, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", archive_entries);
		Logger.info("<<< Suppression des archives sur le serveur FTP");
		ftp.disconnect();
		return status;

	}

	public static Status archiveLayers(LayersList<? extends Layer> layersList, Collection<? extends Layer> layers) {
		Status status = Status.OK();
		Logger.info(">>> Archivage de couches sur le serveur FTP");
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
		// Both indexes are loaded before any layer is processed, because archiveLayer moves rows
		// from old_entries into archive_entries.
		List<String[]> old_entries = readCsvEntries(ftp, "/" + service + "/", service_filename);
		old_entries = cleanCSVEntries(ftp, old_entries, "/" + service + "/");
		for (Layer layer : layers) {
			List<File> files = layer.getAllFiles();
			// Passing the layer's own file list makes archiveLayer move those names instead of
			// listing the server for them.
			TaskArchive.archiveLayer(ftp, service, layer.getName(), old_entries, archive_entries, files);
		}
		// Both indexes are uploaded after the loop, so a connection lost midway leaves the server
		// indexes unchanged.
		saveAndUploadCsvFile(ftp, service_filename, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", archive_entries);
		saveAndUploadCsvFile(ftp, service_filename, "/" + service + "/", old_entries);
		Logger.info("<<< Archivage de couches sur le serveur FTP");
		ftp.disconnect();
		return status;
	}
}
