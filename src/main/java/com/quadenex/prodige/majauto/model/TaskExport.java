package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tâche permettant de déposer automatiquement des couches de données sous forme zippée
 *              sur le serveur FTP
 */
public class TaskExport extends Task {
	/** Nom de la tâche d'export */
	public static final String TASK_NAME_EXPORT = "PRODIGEV2_EXPORT";
	/** Option de la tâche d'export pour le lancer correctement */
	public static final String TASK_OPTION_EXPORT = "--depot";
	
	/** Constructeur */
	public TaskExport() {
		// Exactly one TaskExport is created, by TaskManager, so the synchronized methods below all
		// lock that one object.
		super(TaskType.EXPORT);
	}

	@Override
	protected void initialize() {
	}

	@Override
	public synchronized Status doExecute(HashMap<String, String> params) {
		// Stays OK unless a layer upload fails. Layers that fail the dependency check are only
		// logged and leave the status unchanged.
		Status status = Status.OK();
		
		Logger.info(">>> Début du dépôt des couches");
		
		FTPUtil ftp;
		try {
			ftp = FTPManager.getConnection();
			if(ftp == null || !ftp.checkConnection())
				throw new Exception("Échec de la connexion");
		}catch(Exception e) {
			return FTPManager.getUnableToConnectStatus(e.getMessage());
		}
		
		//On récupère tout d'abord les Archives et le fichier config déjà déposées
		String service = AppParameterManager.getInstance().getParameter("auth_service");
		String service_filename = service + ".ini";
		
		//Si le nom du service est vide, on interrompt l'execution
		if(service.isEmpty()) {
			// Every return after a successful connection must disconnect first, as this one does.
			ftp.disconnect();
			Logger.error("Action impossible : le nom du service ne doit pas être vide");
			return Status.ERROR("Action impossible : le nom du service ne doit pas être vide");
		}
		Logger.info("service : " + service);
		
		//******
		// Creation des répertoires qui n'existent pas 
		//******
		createServiceDirectories(ftp, service);
		
		//Récupération des entrées CSV pour les archives
		List<String[]> archive_entries = readCsvEntries(ftp, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", service_filename);
		
		//Récupération des entrées CSV pour la liste des couches déjà déposées
		List<String[]> old_entries = readCsvEntries(ftp, "/" + service + "/", service_filename);
		
		//On s'assure que seules les couches à déposer seront listées dans le CSV
		old_entries = cleanCSVEntries(ftp, old_entries, "/" + service + "/");
		
		//Les nouvelles entrées CSV
		List<String[]> new_entries = new ArrayList<String[]>();
		
		//Treatment de ces fichiers de couches
		boolean archives_updated = false;
		for(LayerExport layer : LayersListExport.getInstance().getLayers()) {
			Status s = layer.getLayerFormat().checkLayerFileDependencies(layer.getFile());
			// A layer whose dependency check fails is skipped. It is not archived, not uploaded
			// and gets no new CSV entry.
			if(!s.isOk()) {
				Logger.error(layer.getName() + " : dépôt de la couche impossible : " + s.getMessage());
				continue;
			}
			// On collecte la liste des fichiers de la couche
			List<File> files = layer.getAllFiles();
			
			//On génère le hash pour cette couche et on vérifie qu'il a été modifié avec le hash de la configuration
			String newHash = layer.generateHash(files);
			// An unchanged hash skips the layer entirely: no archive, no upload and no new CSV
			// entry.
			if(newHash.equals(layer.getHash())) {
				Logger.info(layer.getName() + " : dépôt non requis; la couche n'a pas été modifiée depuis son dernier dépôt");
				continue;
			}
			
			//On archive les fichiers de la couche s'ils existent déjà
			boolean error = false;
			// Runs before the upload. The flags are OR-ed, so the archive CSV is rewritten only
			// when at least one layer reported a change.
			archives_updated |= TaskArchive.archiveLayer(ftp, service, layer.getName(), old_entries, archive_entries, files);
			
			
			//On importe les fichiers de la couche sur le FTP
			ftp.cd("/" + service);
			for(File f : files) {
				if(!ftp.upload(f)) {
					error = true;
					Logger.error("Échec de transfert du fichier : " + f.getAbsoluteFile());
				}
			}
			// Bare names are deleted, so this relies on the working directory still being the
			// service directory set above. Files that did upload are removed too.
			if(error) {
				Logger.warn(layer.getName() + " : transfert annulé !");
				//On nettoie l'arborescence de ce qui a pu être déposé
				for(File f : files)
					ftp.delete(f.getName());
			}
			
			
			//Si aucune erreur s'est produite durant le transfert de la couche
			if(!error) {
				//Mettre à jour la date de la couche, son hash et l'ajouter dans la liste new_entries
				layer.setCurrentDate();
				// The date and hash are recorded only after every file succeeded. A failed layer
				// keeps its old hash and is tried again on the next run.
				layer.setHash(newHash);
				new_entries.add(Utility.toCSV(layer));
				Logger.info(layer.getName() + " : la couche a été déposée sur le serveur FTP");
			}else {
				Logger.warn(layer.getName() + " : des erreurs se sont produites lors du dépôt de la couche sur le serveur FTP");
				status = Status.WARNING("Des erreurs se sont produites lors du dépôt.\n" +
										"Consulter les logs pour plus de détails : " + Logger.getLogPath());
			}
		}
		
		//Sauvegarde de la config
		LayersListExport.getInstance().saveConfig();
		LayersListExport.getInstance().notifyChanges();
		
		//On enregistre le nouveau fichier CSV dans le FTP (la liste des couches transférées/modifiées)
		saveAndUploadCsvFile(ftp, service_filename, "/" + service + "/", addNewEntries(old_entries, new_entries));
		if(archives_updated)
			saveAndUploadCsvFile(ftp, service_filename, "/" + ARCHIVES_DIRECTORY + "/" + service + "/", archive_entries);
		
		//On notifie finalement la tâche RECUPERATION de la procédure de mise à jour des couches importées
		Logger.info("<<< Fin du dépôt des couches");
		// Uses the same open connection, so the import list sees the layers deposited above before
		// the disconnect.
		TaskImport.updateImportList(ftp);
		
		ftp.disconnect();
		return status;
	}

	@Override
	public synchronized Status doInstall(HashMap<String, String> params) {
		Status status = Status.OK();
		
		try {			
			String time = AppParameterManager.getInstance().getParameter("time_export_task");
			status = TaskSchedulerFactory.getTaskScheduler().installTask(TASK_NAME_EXPORT, time, TASK_OPTION_EXPORT);
		}catch(Exception e) {
			e.printStackTrace();
			status = Status.ERROR("Impossible d'installer la tâche planifiée : " + e.getMessage());
		}
		
		return status;
	}

	@Override
	public synchronized Status doUninstall(HashMap<String, String> params) {
		Status status = Status.OK();
		
		try {
			status = TaskSchedulerFactory.getTaskScheduler().uninstallTask(TASK_NAME_EXPORT);
		}catch(Exception e) {
			e.printStackTrace();
			status = Status.ERROR("Impossible de désinstaller la tâche planifiée : " + e.getMessage());
		}
		
		return status;
	}
}
