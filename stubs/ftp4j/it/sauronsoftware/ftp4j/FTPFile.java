/*
 * Remplaçant de la classe FTPFile de la bibliothèque ftp4j (servie par aucun dépôt) :
 * seuls les membres appelés par FTP4jWrapper, remplis depuis un FTPFile de commons-net.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private final String name;
	private final int type;

	FTPFile(org.apache.commons.net.ftp.FTPFile file) {
		this.name = file.getName();
		this.type = file.isDirectory() ? TYPE_DIRECTORY : (file.isSymbolicLink() ? TYPE_LINK : TYPE_FILE);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
