package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes one layer file format by extension, plus the companion formats it depends on. Only
 * directly listed dependencies count, not nested ones.
 */
public class LayerFormat {

	private String				id				= "";
	private String				name			= "";
	private String				extension		= "";
	private boolean				required		= false;

	private Collection<LayerFormat>	depends			= new ArrayList<LayerFormat>();



	public LayerFormat() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Collection<LayerFormat> getDepends() {
		return depends;
	}

	public void setDepends(Collection<LayerFormat> depends) {
		this.depends = depends;
	}

	public void addDependency(LayerFormat deps) {
		depends.add(deps);
	}

	public void removeDependency(LayerFormat deps) {
		depends.remove(deps);
	}

	/**
	 * Extensions keep their stored case here; checkLayerFileDependencies lowercases them before
	 * comparing.
	 */
	public List<String> getRequiredDependenciesExtensions() {
		List<String> exts = new ArrayList<String>();
		for (LayerFormat lf : getDepends()) {
			if (lf.isRequired()) {
				exts.add(lf.getExtension());
			}
		}
		return exts;
	}

	public List<String> getAllDependenciesExtensions(boolean toLowerCase) {
		List<String> exts = new ArrayList<String>();
		for (LayerFormat lf : getDepends()) {
			String ext = toLowerCase ? lf.getExtension().toLowerCase() : lf.getExtension();
			exts.add(ext);
		}
		return exts;
	}

	/**
	 * For "roads.shp" with required dependency extensions "dbf" and "shx", the expected names are
	 * "roads.dbf" and "roads.shx" in the same directory. Names found on disk are compared
	 * lowercased.
	 */
	public Status checkLayerFileDependencies(final File file) {
		Status status = Status.OK();

		if (file.isFile()) {
			// Mise en liste des noms des fichiers associes requis
			List<String> reqFileNames = new ArrayList<String>();
			// Pour chaque extension
			for (String ext : getRequiredDependenciesExtensions()) {
				// Ajout du nom du fichier requis a la liste
				reqFileNames.add(Utility.getBasenameWithoutExt(file) + "." + ext.toLowerCase());
			}

			// Mise en liste des fichiers presents dans le repertoire ou se trouve le fichier
			File dir = file.getAbsoluteFile().getParentFile();
			List<String> fileNames = new ArrayList<String>();
			// Pour chaque fichier du repertoire
			for (File f : dir.listFiles()) {
				// Ajout du nom du fichier a la liste
				fileNames.add(f.getName().toLowerCase());
			}

			// Verification que la liste des fichiers associes requis est incluse dans la liste des fichiers du repertoires
			if (!fileNames.containsAll(reqFileNames)) {
				// Filtrage de la liste des fichiers attendus pour obtenir uniquement les fichiers requis
				fileNames.retainAll(reqFileNames);
				// After retainAll, only the expected names actually present remain, so this leaves
				// the missing ones. Expecting [roads.dbf, roads.shx] with only roads.dbf present
				// leaves [roads.shx].
				reqFileNames.removeAll(fileNames);
				// Liste des fichiers requis mais manquant
				String msg = "";
				for (String fn : reqFileNames) {
					msg += "\r\n - " + fn;
				}
				status = Status.ERROR("Des fichiers associés au format de la couche sont introuvables :" + msg);
				return status;
			}

		} else {
			// Also reached for directories and for paths that do not exist. Only this branch logs
			// the error.
			status = Status.ERROR("Fichier attendu  : " + file.getAbsolutePath());
			Logger.error(status.getMessage());
			return status;
		}

		return status;
	}

	/**
	 * Retourne la description du format de la couche. Exemple : "Fichiers XYZ (*.XYZ)"
	 */
	@Override
	public String toString() {
		return "Fichiers " + getName() + " (*." + getExtension().toUpperCase() + ")";
	}

}
