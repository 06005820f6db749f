/*
 * Gives the user interface and the scheduled-task entry point one lazily created singleton through
 * which they reach the other model singletons and run, install or uninstall tasks. Accessors
 * return the managers' own instances, and the do* and install methods look a Task up in
 * TaskManager by its type and hand it a parameter map (or null). Failures in those lookups and
 * runs are logged and turned into an ERROR Status that points at the log file. Callers therefore
 * test isOk() instead of catching. The catalogue fetch is the exception: it lets network and JSON
 * errors reach the caller.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state besides the singleton reference; each accessor asks the target class for its
 * instance on every call.
 */
public class AppFacade {

	/**
	 * singleton (instance)
	 */
	private static AppFacade instance = null;

	/**
	 * @return l'instance
	 */
	public static AppFacade getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new AppFacade();
		}
		return instance;
	}

	/**
	 * constructeur privé
	 */
	private AppFacade() {
		initialize();
	}

	/**
	 * initialisation des ressources utilisées
	 */
	private void initialize() {
	}

	/**
	 * @return AppParameterManager
	 */
	public AppParameterManager getAppParameterManager(){
		return AppParameterManager.getInstance();
	}
	
	/**
	 * @return LayersListExport
	 */
	public LayersListExport getListExport(){
		return LayersListExport.getInstance();
	}

	/**
	 * @return LayersListImport
	 */
	public LayersListImport getListImport(){
		return LayersListImport.getInstance();
	}

	/**
	 * @return LayerFormatsManager
	 */
	public LayerFormatsManager getLayerFormatsManager(){
		return LayerFormatsManager.getInstance();
	}

	/**
	 * @return tableau de LayerFormat, précédé de la valeur particulière "(Tous les formats)"
	 */
	public Object [] getLayerFormatsForComboBox(){
		ArrayList<Object> list = new ArrayList<Object>();
		// Index 0 is this label string, not a LayerFormat, so code reading a combo selection must
		// check its type; with two known formats the array has three entries, the formats at 1 and
		// 2.
		list.add("(Tous les formats)");
		list.addAll(LayerFormatsManager.getInstance().getLayerFormats());
		return list.toArray();
	}

	/**
	 * @param name
	 * @return chaine de caractères ou la chaine vide
	 */
	public String getAppParameter(String name){
		// An unknown name gives "" because getParameter falls back to its default when the prop_
		// field cannot be found, after logging an error.
		return AppParameterManager.getInstance().getParameter(name, "");
	}
	
	/**
	 * ajoute ou modifie une couche dans la liste des couches à déposer
	 * @param layerName
	 * @param layerFile
	 * @return status
	 */
	public Status addOrReplaceLayerInExportList(String layerName, File layerFile){
        Status status = Status.OK();
        // A missing file short-circuits everything: no format lookup and no change to the list.
        if(layerFile.exists()){
	        String ext = Utility.getExtension(layerFile);
	        // The file extension alone selects the format; null means no format is registered for
	        // it.
	        LayerFormat layerFormat = LayerFormatsManager.getInstance().getLayerFormatByExtension(ext);
	        if(layerFormat != null){
	            String filepath = layerFile.getParentFile().getAbsolutePath();
	            String filename = layerFile.getName();
	            // When the format's dependency check fails, its status is returned as is and the
	            // export list is left unchanged.
	            status = layerFormat.checkLayerFileDependencies(layerFile);
	            if(status.isOk()){
	                // Layers are keyed by name, so a second call with the same name updates the
	                // existing entry instead of adding a duplicate.
	                LayerExport layer = getListExport().getLayer(layerName);
	                if(layer == null){
	                    layer = new LayerExport(layerName, filepath, filename, layerFormat, "");
	                    getListExport().addLayer(layer);
	                }else{
	                    layer.setFilepath(filepath);
	                    layer.setFilename(filename);
	                    layer.updateLayerFormat(layerFormat);
	                    // The export date is set to "", the same value a new entry gets above.
	                    layer.setExportDate("");
	                    // The entry was changed in place through setters, so the list is saved
	                    // explicitly; the new-entry branch relies on addLayer instead.
	                    getListExport().saveConfig();
	                }
	            }
	        }else{
	            // For example, a file "roads.xyz" with no matching format gives "Format de couche
	            // non supporté (xyz)".
	            status = Status.ERROR("Format de couche non supporté ("+ext+")");
	        }
        }else{
            status = Status.ERROR("Impossible d'ajouter la couche "+layerName+". Le fichier n'existe pas.");
        }
        return status;
	}
	
	/**
	 * supression des couches locales de la liste des couches
	 * @param listExport
	 * @param layers
	 * @return Status
	 */
	public Status removeLocalLayers(LayersList<? extends Layer> listExport, Collection<? extends Layer> layers){
				// Always reports OK; whatever removeLayers does is not reflected in the returned
				// status.
				listExport.removeLayers(layers);
				return Status.OK();
	}
	
	/**
	 * supression des couches sur le serveur distant de la liste des couches
	 * @param listImport
	 * @param layers
	 * @return Status
	 */
	public Status removeRemoteLayers(LayersList<? extends Layer> listImport, Collection<? extends Layer> layers){
		// Delegates to Task.removeRemoteLayers and returns its Status unchanged.
		return Task.removeRemoteLayers(listImport, layers);
	}
	
	/**
	 * Same as removeRemoteLayers, but delegates to Task.removeRemoteArchivedLayers.
	 */
	public Status removeRemoteArchivedLayers(LayersList<? extends Layer> listImport, Collection<? extends Layer> layers){
		return Task.removeRemoteArchivedLayers(listImport, layers);
	}
	
	/**
	 * archivage des couches
	 * @param listExport
	 * @param layers
	 * @return Status
	 */
	public Status archiveLayers(LayersList<? extends Layer> listExport, Collection<? extends Layer> layers){
		// Delegates to Task.archiveLayers and returns its Status unchanged.
		return Task.archiveLayers(listExport, layers);
	}

	/**
	 * ouverture des fichiers composant les couches
	 * @param layers
	 */
	public void openLayers(Collection<? extends Layer> layers){
		// Opens each layer in the collection's iteration order.
		for (Layer l : layers) {
			l.openLayer();
		}

	}
	
	/**
	 * execute une tache planifie
	 * @param arg [--depot][--archive][--retrait][--retrait-archives]
	 */
	public void executePlanifiedTask(String arg){
		// arg must be non-null, since equals is called on it; matching is exact and
		// case-sensitive.
		if (arg.equals("--depot")){
			Logger.info("[ Démarrage de la tâche planifiée des dépôts ]");
			Status status = doExport();
			if(!status.isOk()){
				// The method returns nothing, so a failed run is visible only in the log.
				Logger.error(status.getMessage());
			}
			Logger.info("[ Fin de la tâche planifiée des dépôts ]");
		}else if (arg.equals("--archive")){
			Logger.info("[ Démarrage de la tâche planifiée d'archivage ]");
			// false means no clear_export_list entry is passed to the archive task.
			Status status = doArchive(false);
			if(!status.isOk()){
				Logger.error(status.getMessage());
			}
			Logger.info("[ Fin de la tâche planifiée d'archivage ]");
		}else if (arg.equals("--retrait")){
			Logger.info("[ Démarrage de la tâche planifiée des retraits ]");
			HashMap<String, String> params = new HashMap<>();
			// "--retrait" maps to import mode "services" and "--retrait-archives" to "archives",
			// the same values the import install methods use.
			params.put("import_mode", "services");
			Status status = doImport(params);
			if(!status.isOk()){
				Logger.error(status.getMessage());
			}
			Logger.info("[ Fin de la tâche planifiée des retraits ]");
		}else if (arg.equals("--retrait-archives")){
			Logger.info("[ Démarrage de la tâche planifiée de retraits des archives ]");
			HashMap<String, String> params = new HashMap<>();
			params.put("import_mode", "archives");
			Status status = doImport(params);
			if(!status.isOk()){
				Logger.error(status.getMessage());
			}
			Logger.info("[ Fin de la tâche planifiée de retraits des archives ]");
		}else{
			// An unrecognised option is only logged; no task runs.
			Logger.error("Tâche planifiée : option invalide ("+arg+")");
		}
	}
	
	/**
	 * If getTask or executeTask throws, the error is logged and an ERROR status is returned.
	 */
	public Status doExport(){
		Status status = Status.OK(); 
        try{
        	// The export task runs with a null parameter map.
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.EXPORT);
            status = TaskManager.getInstance().executeTask(task, null);
        }catch(Exception e){
        	Logger.error("La tâche d'export n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
        return status;
	}
	
	public Status doArchive(boolean reinit_dates){
		Status status = Status.OK(); 
        try{
        	HashMap<String, String> params = new HashMap<>();
        	// Only true adds clear_export_list=true; false still passes an empty map, not null as
        	// doExport does.
        	if(reinit_dates){
        		params.put("clear_export_list", "true");
        	}
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.ARCHIVE);
            status = TaskManager.getInstance().executeTask(task, params);
        }catch(Exception e){
        	Logger.error("La tâche d'archivage n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
        return status;
	}
	
	/**
	 * Same as doImport(params) but with a null map, so no import_mode is given.
	 */
	public Status doImport(){
		Status status = Status.OK(); 
        try{
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            status = TaskManager.getInstance().executeTask(task, null);
        }catch(Exception e){
        	Logger.error("La tâche d'import n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
        return status;
	}
	
	public Status doImport(HashMap<String, String> params){
		Status status = Status.OK(); 
        try{
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            status = TaskManager.getInstance().executeTask(task, params);
        }catch(Exception e){
        	Logger.error("La tâche d'import n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
        return status;
	}
	
	public Status doUpdateImportList(){
		// No try/catch here, so any unchecked exception thrown by TaskImport.updateImportList
		// reaches the caller.
		return TaskImport.updateImportList();
	}
	
	public boolean isRunningTask(Task.TaskType taskType){
        boolean ret = false;
        try{
        	Task task = TaskManager.getInstance().getTask(taskType);
            // If the lookup throws, ret stays false, so an unknown task type reads as not running.
            ret = task.isExecuting();
        }catch(Exception e){
        	Logger.error("La tâche n'existe pas : "+taskType);
        	Logger.debug(e.getMessage());
        }
        return ret;
	}
	
	public Status doInstallExportTask(){
		Status status = Status.OK();
		try{
			/*
			 * export
			 */
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.EXPORT);
            // Export is installed first; archive is attempted only if that succeeded.
            status = task.doInstall(null);
            if(status.isOk()){
            	/*
            	 * archive
            	 */
            	task = TaskManager.getInstance().getTask(Task.TaskType.ARCHIVE);
                // If this install fails, the export task stays installed and the archive status is
                // the one returned.
                status = task.doInstall(null);
            }
        }catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	public Status doUninstallExportTask(){
		Status status = Status.OK();
		try{
			/*
			 * export
			 */
        	Task task = TaskManager.getInstance().getTask(Task.TaskType.EXPORT);
            // Uninstalls export first, then archive only on success, mirroring
            // doInstallExportTask.
            status = task.doUninstall(null);
            if(status.isOk()){
            	/*
            	 * archive
            	 */
            	task = TaskManager.getInstance().getTask(Task.TaskType.ARCHIVE);
                // A failure here leaves export uninstalled and archive still in place.
                status = task.doUninstall(null);
            }
        }catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	public Status doInstallImportTask(){
		Status status = Status.OK();
		try{
			Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            HashMap<String, String> params = new HashMap<>();
            // The same IMPORT task serves both schedules; import_mode "services" selects this one,
            // "archives" the other.
            params.put("import_mode", "services");
            status = task.doInstall(params);
		}catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	public Status doUninstallImportTask(){
		Status status = Status.OK();
		try{
			Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            HashMap<String, String> params = new HashMap<>();
            params.put("import_mode", "services");
            status = task.doUninstall(params);
		}catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	public Status doInstallImportArchivesTask(){
		Status status = Status.OK();
		try{
			Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            HashMap<String, String> params = new HashMap<>();
            // Installs the IMPORT task in "archives" mode, the counterpart of doInstallImportTask.
            params.put("import_mode", "archives");
            status = task.doInstall(params);
		}catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	public Status doUninstallImportArchivesTask(){
		Status status = Status.OK();
		try{
			Task task = TaskManager.getInstance().getTask(Task.TaskType.IMPORT);
            HashMap<String, String> params = new HashMap<>();
            params.put("import_mode", "archives");
            // Uninstalls only the "archives" mode of the IMPORT task.
            status = task.doUninstall(params);
		}catch(Exception e){
        	Logger.error("La tâche n'existe pas");
        	Logger.debug(e.getMessage());
        	status = Status.ERROR("Erreur interne.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
        }
		return status;
	}
	
	 /**
     * Récupère la liste des couches du catalogue Prodige (service existant sur le serveur)
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public List<List<String>> getCatalogue() throws MalformedURLException, IOException, JsonSyntaxException{
        List<List<String>> entries = new ArrayList<>();
        // IOException or MalformedURLException from the fetch propagates without being logged
        // here.
        String jsonContent = HTTPManager.getContent(AppParameterManager.PRODIGE_SERVICE_CATALOGUE);
        try {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic type so Gson builds a list of
			// string lists instead of raw maps or lists.
			Type listType = new TypeToken<List<List<String>>>(){}.getType();
			// Gson returns null for an empty body, so the caller can receive null rather than the
			// empty list created above.
			entries = gson.fromJson(jsonContent, listType);
        } catch (JsonSyntaxException e) {
        	Logger.error("Erreur lors du parsing de contenu Json");
        	Logger.debug(e.getMessage());
        	// The parse error is logged, then rethrown so the caller still has to handle it.
        	throw e;
        }
        
        return entries;
    }
	
}
