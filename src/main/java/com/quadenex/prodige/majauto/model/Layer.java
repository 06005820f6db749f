package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Representation d'une couche à exporter<br/>
 * La couche contient un nom, le chemin d'export de la couche, le fichier (de base) pour les dépendances d'export et un hash.<br/>
 * La couche contient un format de traitement LayerFormat qui explicite les dépendances d'export.<br/>
 * La couche peut concerner plusieurs fichiers. Le fichier de base (filename) sera considéré pour déterminer l'export des dépendances. 
 *
 */
public abstract class Layer {

	/**
	 * Nom de la couche
	 */
	protected String name;
	/**
	 * Chemin de la couche
	 */
	protected String filepath;
	/**
	 * Fichier principal de la couche (à partir duquel sont calculées les dépendances)
	 */
	protected String filename;
	/**
	 * Identifiant du format de la couche
	 */
	protected String format;
	/**
	 * Signature de la couche
	 */
	protected String hash;
	/**
	 * Format de calcul des dépendances de la couche Layer
	 */
	protected LayerFormat layerFormat;
	
	/**
	 * Constructeur par défaut
	 */
	public Layer() {
		this.name = "";
		this.filepath = "";
		this.filename = "";
		this.format = "";
		this.hash = "";
		this.layerFormat = null;
	}
	
	/**
	 * Constructeur avec paramètres
	 * Remarque : le paramètre LayerFormat est défaulté à null car recherché au moment de l'affectation de format
	 * @param name
	 * @param filepath
	 * @param filename
	 */
	public Layer(String name, String filepath, String filename) {
		this.name = name;
		this.filepath = filepath;
		this.filename = filename;
		this.format = "";
		this.hash = "";
		this.layerFormat = null;
	}
	
	/**
	 * Constructeur avec paramètres
	 * @param name
	 * @param filepath
	 * @param filename
	 * @param layerFormat
	 */
	public Layer(String name, String filepath, String filename, LayerFormat layerFormat) {
		this.name = name;
		this.filepath = filepath;
		this.filename = filename;
		this.hash = "";
		// modification du layer format
		updateLayerFormat(layerFormat);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public LayerFormat getLayerFormat() {
		return layerFormat;
	}

	public void setLayerFormat(LayerFormat layerFormat) {
		this.layerFormat = layerFormat;
	}

	/**
	 * Mettre à jour les champs format et layerFormat suite à la mise à jour du champ format
	 * @param format
	 */
	public void updateLayerFormat(String format) {
		// modification du format
		this.format = format;
		// modification du layer format
		setLayerFormat(LayerFormatsManager.getInstance().getLayerFormatById(format));
	}

	/**
	 * Mettre à jour les champs format et layerFormat 
	 * @param layerFormat
	 */
	public void updateLayerFormat(LayerFormat layerFormat) {
		// modification du layer format
		this.layerFormat = layerFormat;
		// modification du  format
		this.format = (this.layerFormat!=null?this.layerFormat.getId():"");
	}

	/**
	 * Retourne le fichier principal sous forme de chaîne (chemin + fichier)
	 * @return fichier en chaîne
	 */
	public String getFileAsString() {
		String sep = File.separator;
		sep = (this.getFilepath().lastIndexOf(sep)==(this.getFilepath().length()-1)?"":sep);
		return this.getFilepath() + sep + this.getFilename();
	}
	
	/**
	 * Retourne le fichier principal
	 * @return
	 */
	public File getFile() {
		return new File(this.getFileAsString());
	}
	
	/**
	 * Retourne le statut de l'existence du fichier
	 * @return
	 */
	public boolean fileExists() {
		return this.getFile().exists();
	}
	
	/**
	 * Retourne le fichier principal et les fichiers de même préfixe dont l'extension fait partie des dépendances du format
	 * @return
	 */
	public List<File> getAllFiles() {
		List<File> files = new ArrayList<>();
		files.add(this.getFile());
		String prefix = FilenameUtils.getBaseName(this.getFilename());
		File dir = this.getFile().getParentFile(); 
		FileFilter ff = new PrefixFileFilter(prefix);
		List<String> exts = layerFormat.getAllDependenciesExtensions(true);
		// Un dossier absent ou illisible ne donne que le fichier principal.
		File[] dirFiles = dir.listFiles(ff);
		for (File f: dirFiles == null ? new File[0] : dirFiles) {
			// même nom de base : une autre couche dont le nom commence par ce préfixe est écartée
			if (exts.contains(Utility.getExtension(f)) && FilenameUtils.getBaseName(f.getName()).equals(prefix))
				files.add(f);
		}
		return files;
	}
	
	/**
	 * Service d'exportation au format d'une couche au format XML
	 * @param dom
	 * @return
	 */
	public Element toXmlElement(Document dom) {
		Element e = dom.createElement("layer");
		e.setAttribute("name", this.getName());
		e.setAttribute("filepath", this.getFilepath());
		e.setAttribute("filename", this.getFilename());
		e.setAttribute("format", (this.getLayerFormat()!=null?this.getLayerFormat().getId():""));
		e.setAttribute("hash", this.getHash());
		return e;
	}

	/**
	 * Service d'importation au format XML d'une couche
	 * @param e
	 * @param layerClass
	 * @return
	 */
	public static <T extends Layer> T createFromXmlElement(Element e, Class<T> layerClass) {
		T layer = null;
		// Test le nom de l'élément
		if (e.getNodeName().toLowerCase().equals("layer")) {
			try {
				layer = layerClass.newInstance();
				NamedNodeMap names = e.getAttributes();
				if (names != null) {
					for (int i=0; i<names.getLength(); i++) {
						String name = names.item(i).getNodeName();
						try {
							Field field = Utility.getField(layer.getClass(), name);
							field.set(layer, e.getAttribute(name));
						} catch (Exception fieldError) {
							Logger.warn("Impossible de modifier le champ "+name);
							Logger.debug(fieldError.getMessage());
						}
					}
				}
			} catch (Exception instantiationError) {
				Logger.error("Impossible de créer le layer depuis le format XML");
				Logger.debug(instantiationError.getMessage());
			}
		}
		// modification du layerFormat à partir du format
		if (layer != null) {
			layer.updateLayerFormat(layer.getFormat());
		}
		return layer;
	}

	/**
	 * Ouvrir la couche 
	 */
	public void openLayer() {
		try{
			File file = this.getFile(); 
			if (!file.exists() || file.length()<0) {
				Logger.warn("Impossible d'ouvir la couche, le fichier n'existe pas : " + file.getAbsolutePath());
				return;
			}
	        Desktop desktop = null; 
	        // Before more Desktop API is used, first check whether API is supported by this particular virtual machine (VM) on this particular host.
	        if (Desktop.isDesktopSupported()) {
	            desktop = Desktop.getDesktop();
		        desktop.open(file);
	        } else {
	        	Logger.warn("fonction Desktop.open() non supporté sur cet OS");
	        }
		}catch(Exception e){
			Logger.error("Impossible d'ouvir la couche, le fichier n'existe pas");
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * Générer un hash sur une liste de fichier
	 * @param files
	 * @return
	 */
	public String generateHash(List<File> files) {
		String hash = "";
		String multi = "";
		for (File f: files) {
			if (f.exists() && f.canRead()) {
				try (FileInputStream in = new FileInputStream(f)) {
					multi += DigestUtils.md5Hex(in);
				} catch (Exception e) {
					Logger.warn("Impossible de générer la signature du fichier, le fichier n'existe pas : " + f.getAbsoluteFile());
					Logger.debug(e.getMessage());
				}
			}
		}
		if (files.size()>1) {
			hash = DigestUtils.md5Hex(multi);
		} else {
			hash = multi;
		}
		return hash;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName()+": "+this.getName() + " (" + this.getFileAsString()+")"; 
	}
	
}
