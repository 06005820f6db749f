/*
 * Implements FTPUtil over one ftp4j FTPClient per instance, set to passive mode with an ASCII
 * charset. The connect overloads all lead to the eight-argument one, which drops any prior
 * session, reaches either the target or a proxy, logs in and enables keep-alive; the other methods
 * then act on the current remote directory of that session. Each operation checks isConnected
 * first and returns false or an empty list when unconnected or when ftp4j throws, logging the
 * cause only at debug level, so callers learn of failures from the return value.
 */
package com.quadenex.prodige.majauto.ftp;

import com.quadenex.prodige.majauto.Logger;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FTP4jWrapper implements FTPUtil {

	private FTPClient ftp = null;

	public FTP4jWrapper() {
		ftp = new FTPClient();
		ftp.setCharset("ASCII");
		ftp.setPassive(true);
	}

	public boolean connect(String host, int port, String user, String password) throws Exception {
		return connect(host, port, user, password, null, 0, null, null);
	}

	public boolean connect(String host, int port, String user, String password, String proxyHost, int proxyPort) throws Exception {
		return connect(host, port, user, password, proxyHost, proxyPort, null, null);
	}

	/**
	 * Through a proxy, the control connection goes to the proxy and the target is named in the
	 * login instead; a failure at any stage closes the client and rethrows with the message only.
	 */
	public boolean connect(String host, int port, String user, String password, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) throws Exception {
		disconnect();
		boolean use_proxy = false;
		
		//Connexion au proxy.
		if(proxyHost != null && !proxyHost.isEmpty()) {
			try {
				// A port of zero or less falls back to the library's default port.
				if(proxyPort > 0)
					ftp.connect(proxyHost, proxyPort);
				else
					ftp.connect(proxyHost);

				if(proxyUser != null && !proxyUser.isEmpty())
					ftp.login(proxyUser, proxyPassword);

				use_proxy = true;
			} catch (Exception e) {
				disconnect();
				Logger.error("Erreur de connexion au proxy FTP : "+e.getMessage());
				Logger.debug(e.getMessage());
				throw new Exception(e.getMessage());
			}
		}

		//Connexion au serveur distant cible.
		//FTP4J : possibilité de connexion directe au serveur distant via le proxy
		//					hôte : proxy
		//					port : port du proxy
		//					utilisateur : utilisateur@hôte_distant
		//					mot de passe : mot de passe
		if(!use_proxy) {
			try {
				if(port > 0)
					ftp.connect(host, port);
				else
					ftp.connect(host);
			} catch (Exception e) {
				disconnect();
				Logger.error("Erreur de connexion au serveur FTP : "+e.getMessage());
				Logger.debug(e.getMessage());
				throw new Exception(e.getMessage());
			}
		}

		//Authentification
		String login = (use_proxy ? user+"@"+host+(port > 0 ? ":"+port : "") : user);
		try {
			ftp.login(login, password);
		} catch (Exception e) {
			disconnect();
			Logger.error("Erreur d'auhtentification au serveur FTP : "+e.getMessage());
			Logger.debug(e.getMessage());
			throw new Exception(e.getMessage());
		}

		//Activation du mode passif par défaut.
		ftp.setPassive(true);

		//Réinitialiser le timeout automatique en millisecondes
		ftp.setAutoNoopTimeout(30000);

		return ftp.isConnected();
	}

	public boolean checkConnection() {
		return ftp.isConnected();
	}

	/**
	 * Errors during QUIT are swallowed, so this can be called at any time, including on an
	 * unconnected client.
	 */
	public void disconnect() {
		try {
			if(ftp.isConnected())
				ftp.disconnect(true);
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	public boolean mkdir(String dir) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.createDirectory(dir);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean cd(String dir) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.changeDirectory(dir);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean cdUp() {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.changeDirectoryUp();
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Only the current directory is searched, and an entry must match the name exactly and be a
	 * directory; a file with that name gives false.
	 */
	public boolean directoryExists(String dirname) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				for(FTPFile file : ftp.list()) {
					if(file.getType() == FTPFile.TYPE_DIRECTORY && file.getName().equals(dirname))
						return true;
				}
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean upload(File file) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.upload(file);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean download(String filename, File file) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.download(filename, file);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean rename(String oldname, String newname) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.rename(oldname, newname);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean delete(String filename) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				ftp.deleteFile(filename);
				ret = true;
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public boolean fileExists(String filename) {
		boolean ret = false;
		if(ftp.isConnected()) {
			try {
				for(FTPFile file : ftp.list()) {
					if(file.getType() == FTPFile.TYPE_FILE && file.getName().equals(filename))
						return true;
				}
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return ret;
	}

	public List<String> list(String filenameStartsWith) {
		return list(filenameStartsWith, true);
	}

	/**
	 * When caseSensitive is false both the prefix and the names are lower-cased, and the names are
	 * returned lower-cased. An empty prefix matches every entry; a null prefix throws inside the
	 * try and yields an empty list.
	 */
	public List<String> list(String filenameStartsWith, boolean caseSensitive) {
		List<String> names = new ArrayList<String>();
		if(ftp.isConnected()) {
			try {
				for(FTPFile file : ftp.list()) {
					String name = (caseSensitive ? file.getName() : file.getName().toLowerCase());
					filenameStartsWith = (caseSensitive ? filenameStartsWith : filenameStartsWith.toLowerCase());
					if(name.startsWith(filenameStartsWith))
						names.add(name);
				}
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return names;
	}

	/**
	 * Returns the names of all entries, files and directories alike, in the order ftp4j lists
	 * them.
	 */
	public List<String> list() {
		List<String> names = new ArrayList<String>();
		if(ftp.isConnected()) {
			try {
				for(FTPFile file : ftp.list())
					names.add(file.getName());
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return names;
	}

	public List<String> listDirectories() {
		List<String> names = new ArrayList<String>();
		if(ftp.isConnected()) {
			try {
				for(FTPFile file : ftp.list()) {
					if(file.getType() == FTPFile.TYPE_DIRECTORY)
						names.add(file.getName());
				}
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
		return names;
	}

}
