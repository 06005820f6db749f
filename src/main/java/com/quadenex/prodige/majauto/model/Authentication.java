package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.GPG;
import com.quadenex.prodige.majauto.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Modèle spécifique pour la gestion de l'authentification
 *
 */
public class Authentication {
	
	/**
	 * Déchiffre un message GPG pour paramétrer une configuration globale
	 * @param file
	 * @param firstTime permet le traitement de paramètres particuliers de première importation du fichier de configuration et de l'application
	 */
	public static Status decodeAuthConfig(File file, boolean firstTime) {
		try {
			// decrypter le fichier
			File tmp = GPG.decrypt(file);
			// charger le fichier en objet Properties
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(tmp)) {
				prop.load(in);
			} finally {
				tmp.delete();
			}
			// récupérer les informations utiles
			String ftp_host = prop.getProperty("ftp_host", "");
			String ftp_port = prop.getProperty("ftp_port", "");
			String ftp_user = prop.getProperty("ftp_user", "");
			String ftp_pwd = prop.getProperty("ftp_password", "");
			String ftp_p_host = prop.getProperty("ftp_proxy_host", "");
			String ftp_p_port = prop.getProperty("ftp_proxy_port", "");
			String ftp_p_user = prop.getProperty("ftp_proxy_user", "");
			String ftp_p_pwd = prop.getProperty("ftp_proxy_password", "");
			String url = prop.getProperty("url", "");
			String service = prop.getProperty("service", "");
			// vérifier minimalement les données
			if (ftp_host.isEmpty()) {
				return Status.ERROR("Fichier de configuration incorrect : l'hôte FTP est vide");
			}
			if (ftp_port.isEmpty()) {
				return Status.ERROR("Fichier de configuration incorrect : le port FTP est vide");
			}
			if (url.isEmpty()) {
				return Status.ERROR("Fichier de configuration incorrect : l'URL Prodige est vide");
			}
			if (service.isEmpty()) {
				return Status.ERROR("Fichier de configuration incorrect : le service est vide");
			}
			int i_ftp_port = 0;
			int i_ftp_p_port = 0;
			// controle suppl. : ftp_port doit être un nombre
			try {
				i_ftp_port = Integer.parseInt(ftp_port);					
			} catch (Exception e) {
				Logger.debug(e.getMessage());
				Logger.error("Fichier de configuration incorrect : ftp_port, erreur de conversion vers entier (" + ftp_port + ")");
				return Status.ERROR("Fichier de configuration incorrect : ftp_port, erreur de conversion vers entier (" + ftp_port + ")");
			}
			// si ftp_p_host renseigné alors ftp_p_port renseigné et ftp_p_port doit être un nombre
			if (!ftp_p_host.isEmpty()) {
				if (ftp_p_port.isEmpty()) {
					Logger.error("Fichier de configuration incorrect : ftp_proxy_port ne doit pas être vide");
					return Status.ERROR("Fichier de configuration incorrect : ftp_proxy_port ne doit pas être vide");
				} else {
					try {
						i_ftp_p_port = Integer.parseInt(ftp_p_port);					
					} catch (Exception e) {
						Logger.debug(e.getMessage());
						Logger.error("Fichier de configuration incorrect : ftp_proxy_port, erreur de conversion vers entier (" + ftp_p_port + ")");
						return Status.ERROR("Fichier de configuration incorrect : ftp_proxy_port, erreur de conversion vers entier (" + ftp_p_port + ")");
					}
				}
			}
			// controle url doit finir par générer une URL de service correcte
			if (url.toLowerCase().endsWith("/")) {
				url = url.substring(0, url.length()-1);
			}
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
				url = "http://" + url;
			}
			// set les paramètres applicatifs
			AppParameterManager.getInstance().setAuthParameters(ftp_host + ":" + ftp_port, ftp_user, ftp_pwd, url, service);
			// set les paramètres rattachés au fichier de configuration
			HashMap<String,String> values = new HashMap<String,String>();
			// copy du fichier dans le dossier local data en tant que fichier de configuration du systeme
			File local = Utility.getFileRelativeToUserDir(file.getName());
			try {
				FileUtils.copyFile(file, local);				
			} catch (Exception e) {
				// échec de copie ignoré
			}
			values.put("auth_file", local.getName());
			if (firstTime) {
				// set les paramètres rattachés au fichier de configuration
				values.put("ftp_proxy_host", ftp_p_host);
				values.put("ftp_proxy_port", ftp_p_port);
				values.put("ftp_proxy_user", ftp_p_user);
				values.put("ftp_proxy_password", Utility.encode(ftp_p_pwd));
				values.put("use_ftp_proxy", 
						AppParameterManager
							.getInstance()
								.getBooleanValueAsString(!ftp_p_host.isEmpty()));
			}
			// sauvegarder les modifications au fichier local
			AppParameterManager.getInstance().setParametersAndSave(values);
		} catch (Exception e) {
			Logger.error("Erreur de configuration : "+e.getMessage());
			Logger.debug("Erreur de configuration : "+e.getMessage());
			return Status.ERROR("Échec de la configuration du système.\nConsulter les logs pour plus de détails : "+Logger.getLogPath());
		}
		return Status.OK();
	}
	
	public static boolean importPublicKey(File key) {
		return GPG.importPublicKey(key);
	}
	
	/**
	 * Effectuer la vérification des credentials sur le service distant
	 * @param user
	 * @param password
	 * @return
	 */
	public static Status authenticate(String user, String password) {
		Status status = Status.OK();
		// initialisation des données
		List<String> entries = new ArrayList<>();
		String jsonContent = "";
		// construction du service distant
		try {
			String service = AppParameterManager.PRODIGE_SERVICE_CONNEXION;
			// encodage des identifiants pour l'URL
			service = service.replaceFirst("%1%", URLEncoder.encode(user, "UTF-8"));
			service = service.replaceFirst("%2%", URLEncoder.encode(password, "UTF-8"));
			// consommation du service distant
			jsonContent = HTTPManager.getContent(service);
			// deserialisation des param retournés
			Gson gson = new Gson();
			Type listType = new TypeToken<List<String>>() {}.getType();
			entries = gson.fromJson(jsonContent, listType);
			// une réponse vide ne donne aucun paramètre
			if (entries == null) {
				entries = new ArrayList<>();
			}
			// exploitation des données récupérées
			if (entries.size() >= 2) {
				// chaîne : resultat de la connexion
				String ok = entries.get(0);
				// chaîne : adresse mail récupérée en fin de validation de l'authentification
				String email = entries.get(1);
				if (Utility.isTrue(ok)) {
					AppParameterManager.getInstance().setRemote_auth_mail(email);					
				} else {
					status = Status.ERROR("Identifiants Prodige non valides.");
				}
			} else {
				Logger.error("Service de connexion Prodige : nombre de paramètres attendus insuffisant (" + entries.size() + ")");
				status = Status.ERROR("Erreur de récupération du service de connexion Prodige.\nConsulter les logs pour plus de détails : "+Logger.getLogPath());
			}
		} catch (JsonSyntaxException e) {
			Logger.error("Service de connexion Prodige : erreur lors du parsing de contenu Json.");
			Logger.debug("Service de connexion Prodige : erreur lors du parsing de contenu Json : " + jsonContent);
			Logger.debug(e.getMessage());
			status = Status.ERROR("Erreur de récupération du service de connexion Prodige.\nConsulter les logs pour plus de détails : "+Logger.getLogPath());
		} catch (MalformedURLException e) {
			Logger.error("Erreur de récupération du service de connexion Prodige : " + e.getMessage());
			status = Status.ERROR("Erreur de récupération du service de connexion Prodige. URL malformée.\nConsulter les logs pour plus de détails : "+Logger.getLogPath());
		} catch (IOException e) {
			Logger.error("Erreur de récupération du service de connexion Prodige : " + e.getMessage());
			status = Status.ERROR("Erreur de récupération du service de connexion Prodige.\nCela peut venir d'un mauvais paramétrage du Proxy HTTP, de l'indisponibilié\ndu service de connexion Prodige, ou d'un problème d'accès réseau.\n\nConsulter les logs pour plus de détails : "+Logger.getLogPath());
		}
		return status;
	}
	
}
