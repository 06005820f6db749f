package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 
 * Tâche permettant de vérifier les dates des couches déposées dans l'application PRODIGE
 *              afin de les notifier s'il y a des couches à mettre à jour et éventuellement les 
 *              mettre automatiquement à jour
 */
public class TaskImport extends Task {
	
	public static final String PARAM_IMPORT_MODE = "import_mode";
	public static final String VALUE_IMPORT_MODE_SERVICES = "services";
	public static final String VALUE_IMPORT_MODE_ARCHIVES = "archives";
	
	/** Nom de la tâche d'import */
	public static final String TASK_NAME_IMPORT = "PRODIGEV2_IMPORT";
	public static final String TASK_NAME_IMPORT_ARCHIVES = "PRODIGEV2_IMPORT_ARCHIVES";
	/** Option de la tâche d'import pour le lancer correctement */
	public static final String TASK_OPTION_IMPORT = "--retrait";
	public static final String TASK_OPTION_IMPORT_ARCHIVES = "--retrait-archives";
	
	public TaskImport() {
		super(TaskType.IMPORT);
	}

	@Override
	protected void initialize() {
	}

	/**
	 * The offset is 60 to 120 minutes after 23:30. For example, random 0.5 gives 60 + 90 - 60 = 90
	 * minutes. Math.round makes both endpoints half as likely as the values between them. If the
	 * addition fails, 23:30:00 is returned unchanged.
	 */
	public static String getNewStartTime() {
		int m = 60;
		int M = 120;
		int mn = m + (int)Math.round(Math.random() * (M - m));
		String newHour = PRODIGE_POSTGIS_TASK_TIME;
		try {
			newHour = Utility.addMinutesToHour(newHour, mn);
		}catch(Exception e) {
			Logger.warn("Impossible de générer une nouvelle heure");
		}
		return newHour;
	}
	
	@Override
	public synchronized Status doExecute(HashMap<String, String> params) {
		Status status = Status.OK();
		
		Logger.info(">>> Début de la récupération des couches");
		
		FTPUtil ftp;
		try {
			ftp = FTPManager.getConnection();
			if(ftp == null || !ftp.checkConnection())
				throw new Exception("Échec de la connexion");
		}catch(Exception e) {
			return FTPManager.getUnableToConnectStatus(e.getMessage());
		}
		
		//On met à jour la liste des couches à retirer en surchargeant les dates
		updateImportList(ftp);
		
		//On fait un tour complet de la liste des couches à retirer
		for(LayerImport layer : LayersListImport.getInstance().getLayers()) {			
			//Seules les couches à retirer seront téléchargées
			if(layer.requiresDownload()) {
				// The params are forwarded so importLayer can filter by mode. Once set to WARNING,
				// the status never goes back to OK.
				Status s = importLayer(ftp, layer, params);
				if(!s.isOk()) {
					status = Status.WARNING("Des erreurs se sont produites lors du retrait.\n" +
											"Consulter les logs pour plus de détails : " + Logger.getLogPath());
				}
			}
		}
		
		LayersListImport.getInstance().saveConfig();
		LayersListImport.getInstance().notifyChanges();
		Logger.info("<<< Fin de la récupération des couches");
		ftp.disconnect();
		return status;
	}

	@Override
	public synchronized Status doInstall(HashMap<String, String> params) {
		Status status = Status.OK();
		
		try {
			String prop = "";
			String tname = "";
			String topt = "";
			// The mode must be exactly "services" or "archives". Null params, a missing key or any
			// other value returns ERROR before the scheduler is touched.
			if(params != null && params.keySet().contains(PARAM_IMPORT_MODE) && params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_SERVICES)) {
				prop = "time_import_task";
				tname = TASK_NAME_IMPORT;
				topt = TASK_OPTION_IMPORT;
			}else if(params != null && params.keySet().contains(PARAM_IMPORT_MODE) && params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_ARCHIVES)) {
				prop = "time_import_archive_task";
				tname = TASK_NAME_IMPORT_ARCHIVES;
				topt = TASK_OPTION_IMPORT_ARCHIVES;
			}else {
				return Status.ERROR("Mauvaise configuration de la tâche planifiée");
			}
			
			String time = AppParameterManager.getInstance().getParameter(prop);
			status = TaskSchedulerFactory.getTaskScheduler().installTask(tname, time, topt); 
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
			String tname = "";
			if(params != null && params.keySet().contains(PARAM_IMPORT_MODE) && params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_SERVICES)) {
				tname = TASK_NAME_IMPORT;
			}else if(params != null && params.keySet().contains(PARAM_IMPORT_MODE) && params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_ARCHIVES)) {
				tname = TASK_NAME_IMPORT_ARCHIVES;
			}else {
				return Status.ERROR("Mauvaise configuration de la tâche planifiée");
			}
			status = TaskSchedulerFactory.getTaskScheduler().uninstallTask(tname);
		}catch(Exception e) {
			e.printStackTrace();
			status = Status.ERROR("Impossible de désinstaller la tâche planifiée : " + e.getMessage());
		}
		
		return status;
	}
	
	 /**
	  * Lance l'import des couches données en paramètre
	  * @param layers Les couches à importer
	  * @return Le Status
	  */
	 public static Status importLayers(List<LayerImport> layers) {
	 	Status status = Status.OK();
	 	
	 	Logger.info(">>> Récupération de couches");
	 	
	 	FTPUtil ftp;
	 	try {
	 		ftp = FTPManager.getConnection();
	 		if(ftp == null || !ftp.checkConnection())
	 			throw new Exception("Échec de la connexion");
	 	}catch(Exception e) {
	 		return FTPManager.getUnableToConnectStatus(e.getMessage());
	 	}
	 	
	 	//On fait un tour complet de la liste des couches à retirer
	 	for(LayerImport layer : layers) {			
	 			// With null params there is no mode filter, so archived and current layers are
	 			// both fetched. requiresDownload is not checked here; the caller chooses the
	 			// layers.
	 			Status s = importLayer(ftp, layer, null);
	 			if(!s.isOk()) {
	 				status = Status.WARNING("Des erreurs se sont produites lors de la récupération.\n" +
	 										"Consulter les logs pour plus de détails : " + Logger.getLogPath());
	 			}
	 	}
	 	
	 	LayersListImport.getInstance().saveConfig();
	 	LayersListImport.getInstance().notifyChanges();
	 	Logger.info("<<< Récupération de couches");
	 	ftp.disconnect();
	 	return status;
	 }
	
	/**
	 * Télécharge la couche donnée depuis le FTP
	 * @param ftp La connexion FTP
	 * @param layer La couche à télécharger
	 * @param params Les paramètres de la tâche
	 * @return Le Status
	 */
	public static Status importLayer(FTPUtil ftp, LayerImport layer, HashMap<String,String> params) {
		Status status = Status.OK();
		
		// In services mode, layers with an archive date are skipped. In archives mode, layers
		// without one are skipped. Either skip returns OK without touching the download date.
		if(params != null) {
			//Si la couche à archiver et on ne cherche que les couches à retirer ; ou inversement
			if(params.keySet().contains(PARAM_IMPORT_MODE) && 
					params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_SERVICES) && !layer.getArchivedate().isEmpty())
				return status;
			if(params.keySet().contains(PARAM_IMPORT_MODE) && 
					params.get(PARAM_IMPORT_MODE).equals(VALUE_IMPORT_MODE_ARCHIVES) && layer.getArchivedate().isEmpty())
				return status;
		}
		
		//Chemin du dossier distant duquel on télécharge la couche
		String baseDir = layer.getArchivedate().isEmpty() ? "/" : "/" + ARCHIVES_DIRECTORY + "/";
		// For service "svc" this gives "/svc/" for a current layer and "/Archives/svc/" for an
		// archived one.
		String basepath = baseDir + layer.getService() + "/";
		//On choisit le nom local à la couche (pour y mettre un suffixe, etc.)
		String localFilename = layer.getLocalname();
		String remoteFilename = basepath + layer.getFilename();
		//Le dossier local dans lequel récupérer la couche
		File localDir = new File(layer.getFilepath());
		//Le format de la couche
		LayerFormat lf = layer.getLayerFormat();
		
		if(!localDir.exists() || !localDir.isDirectory()) {
			Logger.error(layer.getName() + " : dossier de retrait introuvable (" + localDir.getAbsolutePath() + ")");
			return Status.ERROR(layer.getName() + " : dossier de retrait introuvable (" + localDir.getAbsolutePath() + ")");
		}
		
		// directoryExists is given a bare service name, so the base directory must be current
		// first.
		ftp.cd(baseDir);
		//Si le répertoire du service n'existe pas
		if (!ftp.directoryExists(layer.getService())) {
                Logger.error(layer.getName() + " : dossier de service distant introuvable (" + basepath + ")");
                return Status.ERROR(layer.getName() + " : dossier de service distant introuvable (" + basepath + ")");
        }
		
		//Téléchargement et sauvegarde du fichier local
		File file = FileUtils.getFile(localDir, localFilename);
		// The main file is fetched first. If it fails, no associated file is fetched and the
		// download date is left unchanged.
		if(!ftp.download(remoteFilename, file)) {
			Logger.error(layer.getName() + " : échec de téléchargement de la couche "
					+ "(" + remoteFilename + " -> " + file.getAbsolutePath() + ")");
			return Status.ERROR(layer.getName() + " : échec de téléchargement de la couche "
					+ "(" + remoteFilename + " -> " + file.getAbsolutePath() + ")");
		}		
		
		//Si le format du fichier n'est pas reconnu
		if(lf == null) {
			Logger.warn(layer.getName() + " : format de couche non reconnu, "
					+ "les éventuels fichiers associés ne pourront pas être récupérés");
		//Si le format du fichier est reconnu, on télécharge ses éventuels fichiers associés
		}else if(lf.getDepends().size() > 0){
			List<String> exts = lf.getAllDependenciesExtensions(true);
			String basename = FilenameUtils.getBaseName(layer.getFilename());
			ftp.cd(basepath);
			List<String> names = ftp.list(basename);
			for(String name : names) {
				remoteFilename = basepath + name;
				//Si c'est le fichier donné en référence on passe
				if(name.equalsIgnoreCase(layer.getFilename()))
					continue;
				String ext = FilenameUtils.getExtension(name.toLowerCase());
				//Si l'extension est non reconnue, on l'informe dans les logs
				if(!exts.contains(ext)) {
					Logger.warn(layer.getName() + " : type de fichier associé non reconnu (" + remoteFilename + ")");
				}
				// The remote base name is swapped for the local one. For example, with file
				// "roads.shp" and local name "roads_v2.shp", "roads.dbf" becomes "roads_v2.dbf".
				// String.replace swaps every occurrence of the base name.
				localFilename = name.replace(FilenameUtils.getBaseName(layer.getFilename()), 
						FilenameUtils.getBaseName(layer.getLocalname()));
				file = FileUtils.getFile(localDir, localFilename);
				// Associated files already downloaded stay on disk, and the layer keeps its old
				// download date.
				if(!ftp.download(remoteFilename, file)) {
					Logger.error(layer.getName() + " : échec de téléchargement du fichier "
							+ "(" + remoteFilename + " -> " + file.getAbsolutePath() + ")");
					return Status.ERROR(layer.getName() + " : échec de téléchargement du fichier "
							+ "(" + remoteFilename + " -> " + file.getAbsolutePath() + ")");
				}
			}
		}
		//Mettre à jour la date de téléchargement de la couche
		layer.setCurrentDownloadDate();
		Logger.info(basepath + " - " + layer.getName() + " : couche récupérée (" + layer.getFile().getAbsolutePath() + ")");
		return status;
	}
	
	/**
	 * Met à jour la liste des couches à importer/mettre à jour de la liste
	 *              des couches partagées
	 * @param ftp Connexion au FTP
	 * @param standalone Si vrai, la mise à jour est lancée de manière autonome
	 * @return Le Status
	 */
	protected static Status updateImportList(FTPUtil ftp, boolean standalone) {
		Status status = Status.OK();
		
		status = LayersListImport.getInstance().updateImportList(ftp, standalone);
		
		return status;
	}
	
	/**
	 * Met à jour toute la liste des couches à importer/mettre à jour de la liste
	 *              des couches partagées
	 * @param ftp Connexion au FTP
	 * @return Le Status
	 */
	public static Status updateImportList(FTPUtil ftp) {
		// For callers that already own an open connection and close it themselves.
		return updateImportList(ftp, false);
	}
	
	/**
	 * Met à jour toute la liste des couches à importer/mettre à jour de la liste
	 *              des couches partagées. Lance elle-même une connexion au FTP
	 * @return Le Status
	 */
	public static Status updateImportList() {
		Status status = Status.OK();
		
		Logger.info(">>> Mise à jour de la liste des retraits");
		
		FTPUtil ftp;
		try {
			ftp = FTPManager.getConnection();
			if(ftp == null || !ftp.checkConnection())
				throw new Exception("Échec de la connexion");
		}catch(Exception e) {
			return FTPManager.getUnableToConnectStatus(e.getMessage());
		}
		
		// Passes true because this method opened the connection itself and closes it below.
		status = updateImportList(ftp, true);
		
		Logger.info("<<< Mise à jour de la liste des retraits");
		ftp.disconnect();
		
		return status;
	}
	
}
