/*
 * Holds the shared list of layers stored in depots.xml, or in depots.xml.temp in debug mode, built
 * from LayerExport elements.
 */
package com.quadenex.prodige.majauto.model;

import org.w3c.dom.Element;

/**
 * Depots
 *
 */
public class LayersListExport extends LayersList<LayerExport> {

	private static LayersListExport instance = null;
	
	/**
	 * Read from the superclass constructor before this class's field initializers run; only a
	 * final field with a constant initializer is already readable then.
	 */
	private final String LAYERS_LIST_FILE_PATH = "depots.xml";	

	
	@Override
	protected Class<?> getLayerClass() {
		return LayerExport.class;
	}
	
	@Override
	protected String getLayersListFilePath() {
		if(_debug) {
			return LAYERS_LIST_FILE_PATH +".temp";
		}
		return LAYERS_LIST_FILE_PATH;
	}

	
	private LayersListExport() {
		// Initialisations
		super();
	}
	
	private LayersListExport(boolean debug) {
		// Initialisations
		super(debug);
	}
	
	/**
	 * @return instance de classe singleton
	 */
	public static LayersListExport getInstance(){
		if (instance == null) {
			instance = new LayersListExport();
		}
		return instance;
	}
	
	/**
	 * @return instance de classe singleton
	 */
	public static LayersListExport getInstance(boolean debug) {
		// The debug flag only takes effect on first creation; later calls return the existing
		// instance whatever flag they pass.
		if (instance == null) {
			instance = new LayersListExport(debug);
		}
		return instance;
	}
	
	@Override
	protected LayerExport createLayerFromXmlElement(Element e){
		return Layer.createFromXmlElement(e, LayerExport.class);
	}
	
}
