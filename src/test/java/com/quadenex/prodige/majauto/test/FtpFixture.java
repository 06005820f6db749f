package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppParameterManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Serveur FTP des tests (ftpserver-core sur 127.0.0.1, port libre, un utilisateur, racine dans
 * le dossier personnel des tests) et remise à zéro des paramètres que les tests modifient.
 */
public class FtpFixture {

	public static final String SERVICE = "SVC";

	private static FtpServer server;
	public static File root;
	public static int port;

	/**
	 * Démarre le serveur une fois par JVM et y pointe les paramètres de l'application
	 */
	public static void start() throws Exception {
		if (server == null) {
			File home = new File(System.getProperty("user.home"));
			root = Files.createTempDirectory(home.toPath(), "ftp").toFile();
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(0);
			factory.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName("pma");
			user.setPassword("pma");
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
			factory.getUserManager().save(user);
			server = factory.createServer();
			server.start();
			port = ((DefaultFtpServer) server).getListener("default").getPort();
		}
		FileUtils.cleanDirectory(root);
		AppParameterManager.getInstance().setAuthParameters("127.0.0.1:" + port, "pma", "pma", "http://127.0.0.1:1", SERVICE);
	}

	/**
	 * Remet à vide tous les paramètres du fichier pma-properties.ini, comme les autres tests les attendent
	 */
	public static void clearParameters() throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		for (Field f : AppParameterManager.class.getFields()) {
			// les valeurs remote_* ne sont pas des paramètres du fichier
			if (f.getName().startsWith("PROPERTY_") && !((String) f.get(null)).startsWith("remote_"))
				values.put((String) f.get(null), "");
		}
		AppParameterManager.getInstance().setParametersAndSave(values);
	}

	/**
	 * Crée dans dir les fichiers base.ext, un par extension, au contenu donné
	 */
	public static File createLayer(File dir, String base, String content, String... exts) throws Exception {
		for (String ext : exts) {
			FileUtils.writeStringToFile(new File(dir, base + "." + ext), content + ext, "UTF-8");
		}
		return new File(dir, base + "." + exts[0]);
	}
}
