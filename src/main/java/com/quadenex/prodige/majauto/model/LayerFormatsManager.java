/*
 * Loads the layer formats declared in a bundled XML resource once, when the shared instance is
 * first requested, and answers lookups over them. initialize hands each layerFormat child of the
 * root to createLayerFormatFromElement, which recurses into depends blocks to build each format's
 * dependency tree. The lookup methods scan the loaded list in document order and return the first
 * match.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayerFormatsManager {

	/**
	 * Created lazily by getInstance, so the resource is parsed at most once per instance.
	 */
	private static LayerFormatsManager	instance				= null;

	private final String				LAYER_FORMATS_RESOURCE	= "/resources/xml/LayerFormats.xml";

	private Collection<LayerFormat>			layerFormats;


	private LayerFormatsManager() {
		// Initialisation
		initialize();
	}

	/**
	 * @return instance de classe singleton
	 */
	public static LayerFormatsManager getInstance() {
		if (instance == null) {
			instance = new LayerFormatsManager();
		}
		return instance;
	}

	private void initialize() {

		// Allocated before parsing so lookups run on an empty list when the resource is missing or
		// unreadable; a failure part-way through keeps the formats already added.
		layerFormats = new ArrayList<LayerFormat>();

		try {
			// Chargement du fichier XML
			Document document = Utility.loadXmlResource(LAYER_FORMATS_RESOURCE);

			if (document != null) {
				Element root = document.getDocumentElement();

				// Cas `formats`
				if (root.getNodeName().toLowerCase().equals("formats")) {
					// Names are compared lowercased, so LayerFormat and layerformat both match;
					// whitespace text and comment nodes fail the name test and are skipped.
					NodeList childs = root.getChildNodes();
					for (int i = 0; i < childs.getLength(); i++) {
						Node node = childs.item(i);
						// Cas `layerFormat`
						if (node.getNodeName().toLowerCase().equals("layerformat")) {
							LayerFormat lf = createLayerFormatFromElement((Element) node);
							layerFormats.add(lf);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Erreur de lecture du fichier XML : " + LAYER_FORMATS_RESOURCE);
			Logger.debug(e.getMessage());
		}
	}

	/**
	 * Cree un objet de type LayerFormat a partir d'un element de type "LayerFormat"
	 * 
	 * @param e l'element a traiter
	 * @return l'objet de type LayerFormat associe a l'element XML
	 */
	private LayerFormat createLayerFormatFromElement(final Element e) {

		LayerFormat lf = new LayerFormat();

		if (e.hasAttribute("id"))
			lf.setId(e.getAttribute("id"));
		if (e.hasAttribute("name"))
			lf.setName(e.getAttribute("name"));
		if (e.hasAttribute("extension"))
			lf.setExtension(e.getAttribute("extension"));

		// A missing required attribute makes the format required, while Boolean.parseBoolean gives
		// true only for "true" in any case, so "yes" or "1" yields false.
		if (e.hasAttribute("required")) {
			try {
				lf.setRequired(Boolean.parseBoolean(e.getAttribute("required")));
			} catch (Exception ex) {
				Logger.warn("Erreur de format, booléen attendu");
				Logger.debug(ex.getMessage());
				lf.setRequired(true);
			}
		} else {
			lf.setRequired(true);
		}

		NodeList childs = e.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node n = childs.item(i);
			// Each layerFormat under depends is built by this same method, so a dependency gets
			// its own required flag, defaulting to true, and its own nested dependencies.
			if (n.getNodeName().toLowerCase().equals("depends")) {
				NodeList deps = n.getChildNodes();
				for (int j = 0; j < deps.getLength(); j++) {
					Node nn = deps.item(j);
					if (nn.getNodeName().toLowerCase().equals("layerformat")) {
						LayerFormat dep = createLayerFormatFromElement((Element) nn);
						lf.addDependency(dep);
					}
				}
			}
		}

		return lf;
	}

	public Collection<LayerFormat> getLayerFormats() {
		return layerFormats;
	}

	public LayerFormat getLayerFormatByExtension(final String extension) {

		LayerFormat lf = null;

		for (LayerFormat f : layerFormats) {
			// Suffix test on lowercased strings: a format with extension shp is found for "shp",
			// "SHP" or "data.shp", and the first format in file order wins.
			if (extension.toLowerCase().endsWith(f.getExtension().toLowerCase())) {
				lf = f;
				break;
			}
		}

		return lf;
	}

	public LayerFormat getLayerFormatById(final String id) {

		LayerFormat lf = null;

		for (LayerFormat f : layerFormats) {
			// Also a suffix test, so the argument only has to end with a format's id.
			if (id.toLowerCase().endsWith(f.getId().toLowerCase())) {
				lf = f;
				break;
			}
		}

		return lf;
	}

	public List<String> getSupportedLayerFormatExtensions() {
		
		ArrayList<String> list = new ArrayList<String>();
		
		for (LayerFormat f : layerFormats) {
			list.add(f.getExtension());
		}
		
		return list;
	}
	
	public boolean isSupportedLayerFormatExtension(String extension) {
		if (getLayerFormatByExtension(extension) != null) {
			return true;
		}
		return false;
	}

}
