package com.quadenex.prodige.majauto.model;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Représente la donnée d'une couche déja exportée<br/>
 * Une couche exportée est une couche Layer avec une date d'exportation.
 *
 */
public class LayerExport extends Layer {
	
	/**
	 * Date d'exportation
	 */
	protected String exportdate;
	
	/**
	 * Constructeur par défaut
	 */
	public LayerExport() {
		super();
		this.exportdate = "";
	}
	
	/**
	 * Constructeur avec paramètres
	 * @param exportDate
	 */
	public LayerExport(String exportDate) {
		super();
		this.exportdate = exportDate;
	}

	/**
	 * Constructeur avec paramètres
	 * @param name
	 * @param filepath
	 * @param filename
	 * @param format
	 * @param exportdate
	 */
	public LayerExport(String name, String filepath, String filename, LayerFormat format, String exportdate) {
		super(name, filepath, filename, format);
		this.exportdate = exportdate;
	}
	
	public String getExportdate() {
		return exportdate;
	}
	
	public void setExportDate(String exportdate) {
		this.exportdate = exportdate;
	}
	
	public void setCurrentDate() {
		this.setExportDate(Utility.DateToStringDatetime(new Date()));
	}

	@Override
	public Element toXmlElement(Document dom) {
		Element e = super.toXmlElement(dom);
		e.setAttribute("exportdate", this.getExportdate());
		return e;
	}

}
