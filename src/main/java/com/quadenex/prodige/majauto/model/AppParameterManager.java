package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.GPG;
import com.quadenex.prodige.majauto.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

/**
 * gestion de la configuration de l'application (paramètres)<br>
 * Les propriétés sont accessibles via des champs de la classes préfixés par {@linkplain #PARAMETER_PREFIX}<br>
 * La sauvegarde se fait via la méthode {@link #saveConfig()}
 */
public class AppParameterManager implements IConfig {
	/**
	 * singleton (instance)
	 */
	private static AppParameterManager instance = null;
	/**
	 * fichier de propriétés
	 */
	private final String PROPERTIES_FILE_PATH = "pma-properties.ini";
	/**
	 * préfixe des champs utilisées pour le stockage de propriétés issus du fichier de propriété
	 */
	private final String PARAMETER_PREFIX = "prop_";
	/**
	 * url partielle pour la connexion de l'automate
	 */
	public static final String PRODIGE_SERVICE_CONNEXION = "/catalogue/connexion_automate.php?IDENTIFIANT=%1%&MOTDEPASSE=%2%";
	/**
	 * url partielle pour récupérer la liste des couches du catalogue de Prodige
	 */
	public static final String PRODIGE_SERVICE_CATALOGUE = "/catalogue/Services/getCouchesList.php";

    /**
     * nombre maximal d'archives conservées
     */
    public static final int NB_MAX_ARCHIVES = 2;
	
	/**
	 * propriété : serveur ftp des dépôts
	 */
	public static final String PROPERTY_REMOTE_FTP_HOST = "remote_ftp_host";
	/**
	 * propriété : utilisateur ftp des dépôts
	 */
	public static final String PROPERTY_REMOTE_FTP_USER = "remote_ftp_user";
	/**
	 * propriété : mot de passe de l'utilisateur ftp des dépôts
	 */
	public static final String PROPERTY_REMOTE_FTP_PASSWORD = "remote_ftp_password";
	/**
	 * propriété : url de l'authentification des dépôts
	 */
	public static final String PROPERTY_REMOTE_AUTH_URL = "remote_auth_url";
	/**
	 * propriété : email de l'auteur chargée des dépôts
	 */
	public static final String PROPERTY_REMOTE_AUTH_MAIL = "remote_auth_mail";
	/**
	 * propriété : service requis par l'authentification
	 */
	public static final String PROPERTY_REMOTE_AUTH_SERVICE = "remote_auth_service";

	/**
	 * propriété : username
	 */
	public static final String PROPERTY_AUTH_USER = "auth_user";
	/**
	 * propriété : chemin relatif du fichier de configuration de l'authentification en local
	 */
	public static final String PROPERTY_AUTH_FILE = "auth_file";
	/**
	 * propriété : clé pour le déchiffrement du fichier de configuration
	 */
	public static final String PROPERTY_AUTH_KEY = "auth_key";
	/**
	 * propriété : service requis par l'authentification
	 */
	public static final String PROPERTY_AUTH_SERVICE = "auth_service";
	/**
	 * propriété : email de l'auteur
	 */
	public static final String PROPERTY_AUTH_MAIL= "auth_mail";
	
	/**
	 * propriété : connection ftp proxy
	 */
	public static final String PROPERTY_USE_FTP_PROXY = "use_ftp_proxy";
	/**
	 * propriété : serveur ftp proxy
	 */
	public static final String PROPERTY_FTP_PROXY_HOST = "ftp_proxy_host";
	/**
	 * propriété : port ftp proxy
	 */
	public static final String PROPERTY_FTP_PROXY_PORT = "ftp_proxy_port";
	/**
	 * propriété : utilisateur ftp proxy
	 */
	public static final String PROPERTY_FTP_PROXY_USER = "ftp_proxy_user";
	/**
	 * propriété : mot de passe ftp proxy
	 */
	public static final String PROPERTY_FTP_PROXY_PASSWORD = "ftp_proxy_password";

	/**
	 * propriété : connexion http proxy
	 */
	public static final String PROPERTY_USE_HTTP_PROXY = "use_http_proxy";
	/**
	 * propriété : serveur http proxy
	 */
	public static final String PROPERTY_HTTP_PROXY_HOST = "http_proxy_host";
	/**
	 * propriété : port http proxy
	 */
	public static final String PROPERTY_HTTP_PROXY_PORT = "http_proxy_port";
	/**
	 * propriété : utilisateur http proxy
	 */
	public static final String PROPERTY_HTTP_PROXY_USER = "http_proxy_user";
	/**
	 * propriété : mot de passe http proxy
	 */
	public static final String PROPERTY_HTTP_PROXY_PASSWORD = "http_proxy_password";

	/**
	 * propriété : utilisateur PRODIGE pour la connexion automatique de la tâche planifiée
	 */
	public static final String PROPERTY_PTASK_USER = "ptask_user";
	/**
	 * propriété : mot de passe PRODIGE pour la connexion automatique de la tâche planifiée
	 */
	public static final String PROPERTY_PTASK_PASSWORD = "ptask_password";
	
	/**
	 * propriété : période des planifications exports
	 */
	public static final String PROPERTY_TIME_EXPORT_TASK = "time_export_task";
	/**
	 * propriété : période des planifications archivage
	 */
	public static final String PROPERTY_TIME_ARCHIVE_TASK = "time_archive_task";
	/**
	 * propriété : période des planifications import
	 */
	public static final String PROPERTY_TIME_IMPORT_TASK = "time_import_task";
	/**
	 * propriété : période des planifications import_archive
	 */
	public static final String PROPERTY_TIME_IMPORT_ARCHIVE_TASK = "time_import_archive_task";


	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_ftp_host = "";
	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_ftp_user = "";
	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_ftp_password = "";
	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_auth_url = "";
	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_auth_mail = "";
	/**
	 * stockage de la valeur provenant du fichier de configuration (classe Authentication)
	 */
	private String remote_auth_service = "";
	
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_auth_user = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_auth_file = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_auth_key = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_auth_service = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_auth_mail= "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_use_ftp_proxy = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ftp_proxy_host = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ftp_proxy_port = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ftp_proxy_user = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ftp_proxy_password = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_use_http_proxy = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_http_proxy_host = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_http_proxy_port = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_http_proxy_user = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_http_proxy_password = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ptask_user = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_ptask_password = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_time_export_task = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_time_archive_task = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_time_import_task = "";
	/**
	 * propriété:stockage temporaire de la valeur provenant du fichier de propriétés
	 */
	private String prop_time_import_archive_task = "";
	
	/**
	 * état de l'avancement de l'authentification :  'à false', 'à true', le fichier de configuration est décodé et lu, les paramètres sont disponibles
	 */
	private boolean configFileOk = false;
	
    /**
	 * constructeur (privé)
	 */
	private AppParameterManager(){
		initialize();
	}
    
    /**
     * @return l'instance
     */
    public static AppParameterManager getInstance(){
        if(instance == null){
            instance = new AppParameterManager();
        }
        return instance;
    }
    
    /**
	 * @return the remote_ftp_host
	 */
	public String getRemote_ftp_host() {
		return remote_ftp_host;
	}

	/**
	 * @return the remote_ftp_user
	 */
	public String getRemote_ftp_user() {
		return remote_ftp_user;
	}

	/**
	 * @return the remote_ftp_password
	 */
	public String getRemote_ftp_password() {
		return remote_ftp_password;
	}

	/**
	 * @return the remote_auth_url
	 */
	public String getRemote_auth_url() {
		return remote_auth_url;
	}
	
	/**
	 * @return the remote_auth_mail
	 */
	public String getRemote_auth_mail() {
		return remote_auth_mail;
	}

	/**
	 * @return the remote_auth_service
	 */
	public String getRemote_auth_service() {
		return remote_auth_service;
	}

	/**
	 * @param mail modifier et sauvegarder l'email de l'auteur chargée des dépôts
	 */
	public void setRemote_auth_mail(String mail){
		// Both fields are set, but only prop_auth_mail reaches the file.
		this.remote_auth_mail = mail;
		this.prop_auth_mail = mail;
		saveConfig();
	}
	
	/**
	 * @return the configFileOk
	 */
	public boolean isConfigFileOk() {
		return configFileOk;
	}

	/**
	 * initialisation des valeurs des champs de la classe
	 */
    private void initialize(){
    	// Every String field named prop_X maps to key X in pma-properties.ini, for example
    	// prop_ftp_proxy_port to ftp_proxy_port. A new property needs such a field, and its
    	// PROPERTY_ constant must equal the suffix. All prop_ fields are reset to "" before
    	// readConfig runs, so keys absent from the file stay "". The remote_* fields have no
    	// prefix and are never written to the file.
    	for (Field field : getClass().getDeclaredFields()) {
			if (field.getName().startsWith(PARAMETER_PREFIX)) {
				try {
					field.set(this, "");
				} catch(Exception e){
					Logger.warn("Impossible de modifier le champ "+field.getName());
					Logger.debug(e.getMessage());
				}
			}
		}

    	/*
    	 * lecture des propriétés
    	 */
    	readConfig();
    }
    
    /**
     * Méthode réservée pour mettre à jour les valeurs issues du fichier de configuration à partir de la classe Authentication
     * @param host
     * @param user
     * @param password
     * @param url
     * @param service
     */
    public void setAuthParameters(String host, String user, String password, String url, String service){
    	// The remote_* values are kept in memory only. The save below persists just
    	// prop_auth_service, which is filled only when still empty, so a previously chosen service
    	// is kept.
    	this.remote_ftp_host = host;
        this.remote_ftp_user = user;
        this.remote_ftp_password = password;
        this.remote_auth_url = url;
        this.remote_auth_service = service;
        if(prop_auth_service.isEmpty()){
        	prop_auth_service = service;
        }
        saveConfig();
    }
    
    /**
     * décode le fichier de configuration et fait appel, si la décryption se passe correctement, à la méthode setAuthParameters()
     * @return
     * @see AppParameterManager#setAuthParameters(String, String, String, String, String)
     */
    public Status decodeConfig(){
        // With no auth_file configured, nothing is decoded, OK is returned and configFileOk is
        // left unchanged. A configured but missing file is an error.
        if(!prop_auth_file.isEmpty()){
            File f = Utility.getFileRelativeToUserDir(prop_auth_file);
            if(f.exists()){
                Status s = Authentication.decodeAuthConfig(f, false);
                // The flag follows the decoding result only when the file exists.
                this.configFileOk = s.isOk();
                return s;
            }else{
            	Logger.error("Erreur interne, fichier de configuration introuvable : " + f.getAbsolutePath());
            	return Status.ERROR("Fichier de configuration introuvable");
            }
        }else{
            return Status.OK();
        }
    }

    /**
     * remet les paramètres de configuration comme ceux du fichier de configuration d'Authentification
     */
    public Status resetParameters(){
        // With no auth_file configured, nothing changes and OK is returned.
        if(!prop_auth_file.isEmpty()){
            File f = Utility.getFileRelativeToUserDir(prop_auth_file);
            if(f.exists()){
            	try {
            		File tmp = GPG.decrypt(f);
            		Properties prop = new Properties();
					// The stream is closed before tmp.delete, since an open file cannot be deleted
					// on some platforms. The decrypted file is deleted even when the load fails.
					try (FileInputStream in = new FileInputStream(tmp)) {
						prop.load(in);
					} finally {
						tmp.delete();
					}
					// Only the FTP proxy settings and auth_service are restored, and keys missing
					// from the decoded file become "". Other parameters keep their values.
					this.setParameter(PROPERTY_FTP_PROXY_HOST, prop.getProperty(PROPERTY_FTP_PROXY_HOST, ""));
					this.setParameter(PROPERTY_FTP_PROXY_PORT, prop.getProperty(PROPERTY_FTP_PROXY_PORT, ""));
					this.setParameter(PROPERTY_FTP_PROXY_USER, prop.getProperty(PROPERTY_FTP_PROXY_USER, ""));
					this.setParameter(PROPERTY_FTP_PROXY_PASSWORD, Utility.encode(prop.getProperty(PROPERTY_FTP_PROXY_PASSWORD, "")));
					// Derived from the host. A non-empty ftp_proxy_host gives "1", an absent or
					// empty one gives "0".
					this.setParameter(PROPERTY_USE_FTP_PROXY, getBooleanValueAsString(!prop.getProperty(PROPERTY_FTP_PROXY_HOST, "").isEmpty()));
					// Takes the service last set by setAuthParameters, or "" if that was never
					// called.
					this.setParameter(PROPERTY_AUTH_SERVICE, getRemote_auth_service());
					saveConfig();
				} catch (Exception e) {
					Logger.error("Erreur lors de la restauration des paramètres : "+e.getMessage());
					Logger.debug("Erreur lors de la restauration des paramètres : "+e.getMessage());
					return Status.ERROR("Échec de la restauration des paramètres.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
				} 
                
            }else{
            	Logger.error("Erreur interne, fichier de configuration introuvable : " + f.getAbsolutePath());
            	return Status.ERROR("Fichier de configuration introuvable");
            }
        }
        return Status.OK();
    }
    
    /**
     * lit le fichier de configuration et stocke les valeurs dans les champs de la classe
     */
    @Override
    public void readConfig(){
    	Properties prop = new Properties();
    	try{
    		File file = Utility.getFileRelativeToUserDir(PROPERTIES_FILE_PATH);
    		// A missing file is first created from the current fields, all "" at startup, so the
    		// load below finds a file.
    		if(!file.exists()){
    			saveConfig();
    		}
    		try (FileInputStream in = new FileInputStream(file)) {
    			prop.load(in);
    		}
    		boolean save = false;
    		// Each key goes through setParameter. A key with no matching prop_ field is logged and
    		// dropped, and disappears from the file on the next save.
    		for (Object keyObj : prop.keySet()) {
    			String key = (String)keyObj;
    			String value = prop.getProperty(key);
    			// les valeurs préfixées par "encode-" sont encodées puis réenregistrées
    			if(value.toLowerCase().startsWith("encode-")){
    				// The "encode-" marker is matched case-insensitively and stripped. The rest is
    				// passed through Utility.encode, and the file is rewritten so the marker is
    				// consumed once. For example, "ENCODE-abc" is stored as Utility.encode("abc"),
    				// and a bare "encode-" is stored as "".
    				value = value.substring("encode-".length());
    				if(!value.isEmpty()){
    					value = Utility.encode(value);
    				}
    				save = true;
    			}
    			setParameter(key, value);
    		}
    		// Only tells whether auth_file is set. decodeConfig later replaces it with the actual
    		// decoding result.
    		this.configFileOk = !prop_auth_file.isEmpty();
    		// The file is rewritten only when an "encode-" value was converted.
    		if(save){
    			saveConfig();
    		}
    	}catch(Exception e){
    		// On any error the fields keep their previous values.
    		Logger.error("Erreur de lecture du fichier de configuration : "+PROPERTIES_FILE_PATH);
    		Logger.debug(e.getMessage());
    	}
    }

    /**
     * enregistre les valeurs des champs de la classe identifiés par le préfixe {@link #PARAMETER_PREFIX}
     */
    @Override
    public void saveConfig(){
    	// Rebuilds the whole file from the prop_ fields only. Keys without a field, and the order
    	// and comments of the previous file, are lost.
    	Properties prop = new Properties();
    	for (Field field : getClass().getDeclaredFields()) {
			if (field.getName().startsWith(PARAMETER_PREFIX)) {
				try {
					// A null value makes Properties throw, and that key is skipped with an error
					// log.
					String value = (String) field.get(this);
					prop.setProperty(field.getName().replaceFirst(PARAMETER_PREFIX, ""), value);
				}catch(Exception e){
		    		Logger.error("Erreur d'accès à la propriété : "+field.getName());
		    		Logger.debug(e.getMessage());
		    	}
			}
		}
    	try{
    		File file = Utility.getFileRelativeToUserDir(PROPERTIES_FILE_PATH);
    		// A write failure is only logged, and the caller gets no signal.
    		try (FileOutputStream out = new FileOutputStream(file)) {
    			prop.store(out, "Prodige Maj Auto INI file");
    		}
    	}catch(Exception e){
    		Logger.error("Erreur d'enregistrement du fichier de configuration : "+PROPERTIES_FILE_PATH);
    		Logger.debug(e.getMessage());
    	}
    }
    
    /**
     * récupération de la valeur de la propriété {@link #PARAMETER_PREFIX}+name si elle existe, sinon valeur retournée par defaultValue
     * @param name nom de la propriété, sans préfixe {@link #PARAMETER_PREFIX}
     * @param defaultValue valeur par défaut en cas d'échec
     * @return chaine de caractères
     */
     public String getParameter(String name, String defaultValue){
    	 // An unknown name is logged as an error and defaultValue is returned.
    	 String value = defaultValue;
    	 try{
    	 	Field field = this.getClass().getDeclaredField(PARAMETER_PREFIX+name);
    	 	value = (String) field.get(this);
    	 }catch(Exception e){
 			Logger.error("Erreur d'accès à la propriété : "+PARAMETER_PREFIX+name);
 			Logger.debug(e.getMessage());
 		}	
    	 return value;
     }
    
     /**
      * voir la méthode {@link #getParameter(String, String)}, avec valeur par défaut = chaine vide
      * @param name
      * @return
      */
     public String getParameter(String name){
    	 return getParameter(name, "");
     }
     
     /**
      * ecriture de la valeur de la propriété {@link #PARAMETER_PREFIX}+name si elle existe
      * @param name
      * @param value
      */
     public void setParameter(String name, String value){
    	 // Does not save: callers must call saveConfig, as setParametersAndSave does. An unknown
    	 // name is logged and ignored.
    	 try{
    		 Field field = this.getClass().getDeclaredField(PARAMETER_PREFIX+name);
    		 field.set(this, value);
    	 }catch(Exception e){
    		 Logger.error("Erreur d'écriture de la propriété : "+PARAMETER_PREFIX+name);
    		 Logger.debug(e.getMessage());
    	 }
     }

     /**
      * sauvegarde de tous les paramètres de la map et sauvegarde dans le fichier de proriétés
      * @param values
      */
     public void setParametersAndSave(Map<String, String> values){
    	 // All entries are applied before a single save. Unknown names are skipped one by one.
    	 for (String name : values.keySet()) {
    		 String value = values.get(name);
    		 this.setParameter(name, value);
    	 }
    	 saveConfig();
     }

     /**
      * retourne la valeur de la propriété sous forme de booléen
      * @param name
      * @return true si égale, sans préfixe, à "1", "on", "yes", "true"
      */
     public boolean getParameterAsBoolean(String name){
    	 // "1", "on", "yes" and "true" are accepted in any case, so "Yes" gives true. Anything
    	 // else, including "" and unknown names, gives false.
    	 String value = getParameter(name, "").toLowerCase();
    	 if(!value.isEmpty() && (value.equals("1") || value.equals("on") || value.equals("yes") || value.equals("true"))){
    		 return true;
    	 }else{
    		 return false;
    	 }
     }
     
     /**
      * conversion de la valeur retournée par getParameter(name) en entier
      * @param name
      * @return 0 en cas d'échec
      */
     public int getParameterAsInt(String name){
    	 // An empty or non-numeric value such as " 21" gives 0 and logs an error, so 0 does not
    	 // tell failure from a stored "0". "15" gives 15.
    	 String value = getParameter(name, "").toLowerCase();
    	 int ret = 0;
    	 try{
    		 ret = Integer.parseInt(value);
    	 }catch(Exception e){
    		 Logger.error("Échec de conversion vers entier de la propriété : "+name);
    		 Logger.debug(e.getMessage());
    	 }
    	 return ret;
     }
     
     /**
      * Conversion d'un booléen en 0 ou en 1
      * @param value
      * @return 0 ou 1
      */
     public String getBooleanValueAsString(boolean value){
    	 // Writes the form getParameterAsBoolean reads back: "1" as true, "0" as false.
    	 return value?"1":"0";
     }
     
     
}
