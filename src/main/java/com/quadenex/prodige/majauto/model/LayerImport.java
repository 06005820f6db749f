package com.quadenex.prodige.majauto.model;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layer received from the remote service. Archived entries are told apart by a non-empty archive
 * date.
 */
public class LayerImport extends Layer {

	protected String download;
	protected String service;
	protected String detectdate;
	protected String downloaddate;
	protected String archivedate;
	protected String localname;

	public LayerImport() {
		// Valeurs par defaut
		setDownload("");
		service = "";
		detectdate = "";
		downloaddate = "";
		archivedate = "";
		localname = "";
	}

	public LayerImport(
			final String download,
			final String service,
			final String detectdate,
			final String downloaddate,
			final String archivedate) {

		setDownload(download);
		this.service = service;
		this.detectdate = detectdate;
		this.downloaddate = downloaddate;
		this.archivedate = archivedate;
		this.localname = "";
	}

	public LayerImport(
			final String name,
			final String filepath,
			final String filename,
			final LayerFormat format,
			final String hash,
			String download,
			final String service,
			final String detectdate,
			final String downloaddate,
			final String archivedate) {

		super(name, filepath, filename, format);
		setHash(hash);
		setDownload(download);
		this.service = service;
		this.detectdate = detectdate;
		this.downloaddate = downloaddate;
		this.archivedate = archivedate;
		// The local name starts as the remote file name and is what getFileAsString appends to the
		// path.
		setLocalname(filename);
	}

	public String getDownload() {
		return download;
	}

	/**
	 * Storing first lets requiresDownload read the raw value. The field then always holds "true"
	 * or "false": "yes" becomes "true" and "" becomes "false". The value must not be null.
	 */
	public void setDownload(String download) {
		this.download = download;
		this.download = requiresDownload() ? "true" : "false";
	}

	/**
	 * Retourne l'etat de telecharegement de la couche.
	 * <p>
	 * L'attribut XML de type `xsd:boolean` peut avoir les valeurs de type :<br>
	 * `true`, `on`, `1`, `yes`, `no`, `false`, `off`, `0`.
	 * <p>
	 * En renvoie :<br>
	 * `true` -> `true`, `1`, `on`, `yes`.<br>
	 * `false` -> `false`, `0`, `off`, `no` ou toutes autres valeurs.<br>
	 * 
	 * @return `true` si la couche doit etre telecharegee, sinon `false`.
	 */
	public boolean requiresDownload() {
		String value = getDownload().toLowerCase();

		if (!value.isEmpty()) {
			if (value.equals("1") || value.equals("on") || value.equals("yes") || value.equals("true"))
				return true;
		}
		return false;
	}

	/**
	 * Definit si la couche doit etre telecharegee ou pas.
	 * 
	 * @param state `true` pour telecharger, `false` sinon.
	 */
	public void requiresDownload(final boolean state) {
		// Sets the normalized value directly, without parsing.
		download = state ? "true" : "false";
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getDetectdate() {
		return detectdate;
	}

	public void setDetectdate(String detectdate) {
		this.detectdate = detectdate;
	}

	public String getDownloaddate() {
		return downloaddate;
	}

	public void setDownloaddate(String downloaddate) {
		this.downloaddate = downloaddate;
	}

	public String getArchivedate() {
		return archivedate;
	}

	public void setArchivedate(String archivedate) {
		this.archivedate = archivedate;
	}

	public String getLocalname() {
		return localname;
	}

	public void setLocalname(String localname) {
		this.localname = localname;
	}

	public void setCurrentDetectDate() {
		setDetectdate(Utility.DateToStringDatetime(new Date()));
	}

	public void setCurrentDownloadDate() {
		setDownloaddate(Utility.DateToStringDatetime(new Date()));
	}

	@Override
	public Element toXmlElement(Document dom) {
		Element e = super.toXmlElement(dom);
		e.setAttribute("download", getDownload());
		e.setAttribute("service", getService());
		e.setAttribute("detectdate", getDetectdate());
		e.setAttribute("downloaddate", getDownloaddate());
		e.setAttribute("archivedate", getArchivedate());
		e.setAttribute("localname", getLocalname());
		return e;
	}

	/**
	 * Si le nom de la couche et le nom du fichier distant ne sont pas identificable, le nom du fichier local
	 * permet d'avoir la le bon chemin.
	 */
	@Override
	public String getFileAsString() {
		String sep = File.separator;
		// Adds a separator only when the path does not already end with one, so "/data" and
		// "/data/" both give "/data/roads.shp". An empty path gives the local name alone, since
		// lastIndexOf returns -1 and length minus one is also -1.
		String join = getFilepath().lastIndexOf(sep) == (getFilepath().length() - 1) ? "" : sep;
		return getFilepath() + join + getLocalname();
	}

}
