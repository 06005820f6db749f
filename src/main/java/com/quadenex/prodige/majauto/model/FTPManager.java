package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.ftp.FTP4jWrapper;
import com.quadenex.prodige.majauto.ftp.FTPUtil;

/**
 * Gestionnaire de récupération d'un singleton de connexion pour le service FTP distant.<br/>
 * Permet de mutualiser les appels FTP et paramètres associés qui intéragissent avec la classe FTPUtil 
 *
 */
public class FTPManager {
	
	private static FTPManager instance;
	
	private static FTPUtil ftp;
	
	// constructeur privé (singleton)
	private FTPManager() {}
	
	// récupération du singleton
	public static FTPManager getInstance() {
		if (instance == null) {
			instance = new FTPManager();
		}
		return instance;
	}
	
	public static FTPUtil getConnection() throws Exception {
		// test si l'objet ftp n'existe pas encore
		if (ftp == null) {
			ftp = new FTP4jWrapper();
		}
		// test de status de la connexion au serveur => reconnexion si nécessaire
		if (!ftp.checkConnection()) {
			String host = AppParameterManager.getInstance().getRemote_ftp_host();
			String[] chunks = host.split(":");
			host = chunks[0];
			int port = 0; 
			if (chunks.length > 1) {
				try {
					port = Integer.parseInt(chunks[1]);
				} catch (Exception e) {
					Logger.error("Erreur de configuration du port, nombre attendu : " + chunks[1]);
					Logger.debug(e.getMessage());
				}
			}
			if (AppParameterManager.getInstance().getParameterAsBoolean("use_ftp_proxy")) {
				ftp.connect(host, port
						, AppParameterManager.getInstance().getRemote_ftp_user()
						, AppParameterManager.getInstance().getRemote_ftp_password()
						, AppParameterManager.getInstance().getParameter("ftp_proxy_host")
						, AppParameterManager.getInstance().getParameterAsInt("ftp_proxy_port")
						, AppParameterManager.getInstance().getParameter("ftp_proxy_user")
						, Utility.decode(AppParameterManager.getInstance().getParameter("ftp_proxy_password"))
						);
			} else {
				ftp.connect(host, port, AppParameterManager.getInstance().getRemote_ftp_user()
						, AppParameterManager.getInstance().getRemote_ftp_password());
			}
		}
		return ftp;
	}
	
	public static Status getUnableToConnectStatus(String message) {
		return Status.ERROR("Impossible d'établir une connexion au serveur FTP.\n"+message);
	}

}
