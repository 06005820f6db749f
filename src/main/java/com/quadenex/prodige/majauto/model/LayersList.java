/*
 * Keeps an observable list of layers persisted as an XML file under the user directory, with
 * subclasses supplying the file path and the element-to-layer factory. Construction runs
 * initialize, whose readConfig creates the file when absent and then parses each child element of
 * its root. Each add or remove rewrites the whole file, then notifies observers without an
 * argument.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Observable;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class LayersList<T extends Layer> extends Observable implements IConfig {
	
	/**
	 * Must be set before initialize runs, since subclasses choose their file path from it during
	 * the first read.
	 */
	public boolean _debug = false;

	protected Collection<T> layers;
	
	public LayersList() {
		this._debug = false;
		initialize();
	}
	
	public LayersList(boolean debug) {
		this._debug = debug;
		initialize();
	}
	
	protected abstract Class<?> getLayerClass();
	
	protected abstract String getLayersListFilePath();
	
	protected abstract T createLayerFromXmlElement(Element e);
	
	public void _deleteFileDebug() {
		if (_debug) {
			File f = Utility.getFileRelativeToUserDir(getLayersListFilePath());
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * The list must exist before readConfig, which clears it and may call saveConfig, which
	 * iterates it.
	 */
	protected void initialize() {
		layers = new ArrayList<T>();
		// Lecture du fichier de configuration
		readConfig();
	}

	/**
	 * Force la notification des changements de la liste aux observeurs
	 */
	public void notifyChanges() {
		// Notifie les observeurs
		setChanged();
		notifyObservers();
	}

	/**
	 * Returns the live collection: changes made through it are neither saved nor notified until
	 * saveConfig and notifyChanges are called.
	 */
	public Collection<T> getLayers() {
		return layers;
	}

	/**
	 * Saving precedes notification, so observers reacting to the change find the new state already
	 * written.
	 */
	public void addLayer(T layer) {
		layers.add(layer);
		saveConfig();
		notifyChanges();
	}

	public void removeLayer(T layer) {
		layers.remove(layer);
		saveConfig();
		notifyChanges();
	}

	public void addLayers(Collection<? extends T> collection) {
		layers.addAll(collection);
		saveConfig();
		notifyChanges();
	}

	public void removeLayers(Collection<? extends Layer> collection) {
		layers.removeAll(collection);
		saveConfig();
		notifyChanges();
	}

	public void openLayer(T layer) {
		layer.openLayer();
	}

	@Override
	public void readConfig() {
		// Clearing first makes a re-read replace the in-memory layers instead of appending
		// duplicates.
		layers.clear();

		try {
			File file = Utility.getFileRelativeToUserDir(getLayersListFilePath());

			// Generation du fichier XML si inexistant
			if (!file.exists()) {
				// Layers were just cleared, so this writes a root holding only its lastupdate
				// attribute, which the load below then reads back as empty.
				saveConfig();
			}

			// Chargement du fichier XML
			Document document = Utility.loadXmlDocument(file);
			if (document != null) {
				Element root = document.getDocumentElement();
				NodeList childs = root.getChildNodes();

				for (int i = 0; i < childs.getLength(); i++) {
					Node n = childs.item(i);
					// Only element children are handed to the factory; a null result drops that
					// entry without stopping the loop.
					if (n instanceof Element) {
						// Cas `layer`
						T layer = createLayerFromXmlElement((Element) n);
						if (layer != null) {
							// The file is not rewritten while it is being read.
							layers.add(layer);
						}
					}
				}
			}

		} catch (Exception e) {
			// A failure leaves the layers read up to that point, and observers are still notified
			// below. The unread file is kept aside with a ".bak" suffix, since the next save
			// rewrites it with those layers only.
			Logger.error("Erreur de lecture du fichier XML : " + getLayersListFilePath());
			Logger.debug(e.getMessage());
			File file = Utility.getFileRelativeToUserDir(getLayersListFilePath());
			// If the rename fails, the unreadable file stays in place under its own name.
			if (file.renameTo(new File(file.getPath() + ".bak"))) {
				Logger.error("Fichier illisible conservé : " + file.getPath() + ".bak");
			}
		}

		notifyChanges();
	}

	/**
	 * Rebuilds the whole document from the current layers on every call; only
	 * ParserConfigurationException is caught here.
	 */
	@Override
	public void saveConfig() {
		try {
			// Nouveau document
			Document document = Utility.newDomDocument();

			// Element racine
			Element root = document.createElement("layers");
			document.appendChild(root);
			root.setAttribute("lastupdate", Utility.DateToStringDatetime(new Date()));

			// Ajout de chaque couche au document
			for (T layer : getLayers()) {
				root.appendChild(layer.toXmlElement(document));
			}

			// Enregistrement du document
			Utility.saveXmlDocument(document, Utility.getFileRelativeToUserDir(getLayersListFilePath()));

		} catch (ParserConfigurationException e) {
			Logger.error("Erreur d'écriture du fichier XML : " + getLayersListFilePath());
			Logger.debug(e.getMessage());
		}

	}

	public boolean hasLayer(final String layerName, final boolean caseInsensitive) {
		boolean found = false;

		for (T layer : getLayers()) {
			String currentName = caseInsensitive ? layer.getName().toLowerCase() : layer.getName();
			String searchName = caseInsensitive ? layerName.toLowerCase() : layerName;

			if (currentName.equals(searchName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	public boolean hasLayer(final String layerName) {
		return hasLayer(layerName, true);
	}

	/**
	 * Returns the first match in collection order, or null; with insensitive matching, names
	 * differing only in case resolve to the earliest one.
	 */
	public T getLayer(final String layerName, final boolean caseInsensitive) {

		for (T layer : getLayers()) {
			String currentName = caseInsensitive ? layer.getName().toLowerCase() : layer.getName();
			String searchName = caseInsensitive ? layerName.toLowerCase() : layerName;

			if (currentName.equals(searchName)) {
				return layer;
			}
		}

		return null;
	}

	public T getLayer(final String layerName) {
		return getLayer(layerName, true);
	}


}
