package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * Retraits
 *
 */
public class LayersListImport extends LayersList<LayerImport> {

	private static LayersListImport instance = null;
	
	
	/**
	 * A compile-time constant, so the superclass constructor can already read it.
	 */
	private final String LAYERS_LIST_FILE_PATH = "retraits.xml";
	
	
	@Override
	protected Class<?> getLayerClass() {
		return LayerImport.class;
	}
	
	@Override
	protected String getLayersListFilePath() {
		if(_debug) {
			return LAYERS_LIST_FILE_PATH +".temp";
		}
		return LAYERS_LIST_FILE_PATH;
	}
	
	private LayersListImport() {
		// Initialisations
		super();
	}
	
	private LayersListImport(boolean debug) {
		// Initialisations
		super(debug);
	}
	
	/**
	 * @return instance de classe singleton
	 */
	public static LayersListImport getInstance(){
		if (instance == null) {
			instance = new LayersListImport();
		}
		return instance;
	}
	
	/**
	 * @return instance de classe singleton
	 */
	public static LayersListImport getInstance(boolean debug) {
		if (instance == null) {
			instance = new LayersListImport(debug);
		}
		return instance;
	}
	
	@Override
	protected LayerImport createLayerFromXmlElement(Element e){
		return Layer.createFromXmlElement(e, LayerImport.class);
	}
	
	/**
	 * Synchronized so two updates on this instance never interleave. The list is saved once at the
	 * end because new entries are added without addLayer.
	 */
	public synchronized Status updateImportList(FTPUtil ftp, boolean standalone) {
	
		Status status = Status.OK();

		if (!standalone) {
			Logger.info(">>> Mise à jour de la liste des retraits");
		}

		Status s1, s2;

		// Root services are scanned before archives, and the returned status is the first non-OK
		// of the two.
		s1 = updateListServices(ftp, "/", false);
		s2 = updateListServices(ftp, "/" + Task.ARCHIVES_DIRECTORY + "/", true);

		// Si une des mises a jour a echoue, le status est celui de la premiere mise a jour en echec
		status = !s1.isOk() ? s1 : !s2.isOk() ? s2 : status;

		// Sauvegarde dans le fichier de configuration
		saveConfig();
		// Notifie les observers
		notifyChanges();

		if (!standalone) {
			Logger.info("<<< Mise à jour de la liste des retraits");
		}

		return status;
	}
	
	
	protected Status updateListServices(FTPUtil ftp, String basepath, boolean archive) {

		Status status = Status.OK();

		// Positionnement dans le dossier de base
		ftp.cd(basepath);

		// Recuperation de la liste des sevices
		List<String> directories = ftp.listDirectories();
		for (String service : directories) {
			// Ignore les repertoires spéciaux
			if (service.equalsIgnoreCase("archives") || service.equalsIgnoreCase(AppParameterManager.getInstance().getParameter("auth_service"))) {
				continue;
			}

			// Chemin complet du dossier
			String dirpath = basepath + service + "/";

			// Recherche du fichier de service
			String filename = service + ".ini";
			String filepath = dirpath + filename;
			// The listing below is relative to this directory, so the cd must come first.
			ftp.cd(dirpath);
			// Le fichier est introuvable
			if (ftp.list(filename).isEmpty()) {
				Logger.warn("Fichier distant introuvable : " + filepath);
				continue;
			}

			// Telechargement du fichier de service
			File file = Utility.createTemporaryFile(filename);
			// A failed download marks the whole run as a warning and moves on to the next service.
			// A CSV read failure below is only logged.
			if (!ftp.download(filepath, file)) {
				Logger.error("Échec de téléchargement du fichier distant : " + filepath);
				status = Status.WARNING("Des erreurs se sont produites lors de la mise à jour.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
				continue;
			}

			// Lecture du fichier de service
			List<String[]> entries = Utility.readCSV(file);
			if (entries == null) {
				Logger.error("Échec de lecture du fichier de service : " + filepath + " (" + file.getAbsolutePath() + ")");
				continue;
			}

			// Parcours des entrees du fichier de service
			for (String[] entry : entries) {
				// Columns used: 0 layer name, 1 file name, 3 date, 4 hash.
				String name = Utility.csvGetValue(entry, Utility.CSV_ENTRY_NAME);
				String fname = Utility.csvGetValue(entry, Utility.CSV_ENTRY_FILE);
				String date = Utility.csvGetValue(entry, Utility.CSV_ENTRY_DATE);
				String hash = Utility.csvGetValue(entry, Utility.CSV_ENTRY_HASH);

				// Recherche de la couche dans la liste des retraits
				LayerImport layer = null;
				for (LayerImport l : getLayers()) {
					// A layer is identified by name and service, ignoring case, plus whether it
					// has an archive date. The same name can therefore exist once live and once
					// archived.
					boolean layer_matches = archive
							? (l.getName().equalsIgnoreCase(name) && l.getService().equalsIgnoreCase(service) && !l.getArchivedate().isEmpty())
							: (l.getName().equalsIgnoreCase(name) && l.getService().equalsIgnoreCase(service) && l.getArchivedate().isEmpty());

					if (layer_matches) {
						layer = l;
						break;
					}

				}

				String curDate = Utility.DateToStringDatetime(new Date());
				// For archives, the service file's date becomes the archive date; for live entries
				// it is cleared.
				String archDate = archive ? date : "";
			
				// La couche n'est pas trouvee dans la liste
				if (layer == null) {
					
					// Can be null when no known format matches the file extension.
					LayerFormat lf = LayerFormatsManager.getInstance().getLayerFormatByExtension(
							FilenameUtils.getExtension(fname));

					// Nouvelle couche detectee
					LayerImport li = new LayerImport(name, "", fname, lf, hash, "false", service, curDate, "", archDate);
					// Added directly, not through addLayer, so nothing is saved per entry.
					getLayers().add(li);
					Logger.info(dirpath + " - " + li.getName() + " : nouvelle couche détectée");

				} else {
					// Mise a jour d'une entree existante
					layer.setCurrentDetectDate();
					layer.setArchivedate(archDate);
					layer.setHash(hash);
					Logger.info(dirpath + " - " + layer.getName() + " : la couche a été mise à jour");
				}

				// Notification aux observers
				notifyChanges();
			}
		}

		return status;
	}
}
