/*
 * Fetches a text response from the remote service by appending a service path to the configured
 * authentication URL, optionally through an HTTP proxy described by application parameters.
 * getContent reads the proxy settings, installs a process-wide default Authenticator when a proxy
 * user is set, opens the connection, joins the response lines and clears the Authenticator after a
 * successful read. The singleton instance holds no state; getContent is static and relies only on
 * proxyType and AppParameterManager.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gestionnaire de récupération d'une instance HTTP pour le service HTTP distant.<br/>
 * Permet de mutualiser un service HTTP
 *
 */
public class HTTPManager {

	private static HTTPManager instance;
	
	/**
	 * Every proxied connection uses this type; it is never reassigned here.
	 */
	private static Proxy.Type proxyType = Proxy.Type.HTTP;
	
	private HTTPManager() {}
	
	public static HTTPManager getInstance() {
		if (instance == null) {
			instance = new HTTPManager();
		}
		return instance;
	}
	
	public static String getContent(String remoteService) throws MalformedURLException, IOException {
		String content = "";

		// gestion proxy
		boolean use_proxy = AppParameterManager.getInstance().getParameterAsBoolean("use_http_proxy");

		Proxy proxy = null;
		URL url = null;
		
		if (use_proxy) {
			String proxy_host = AppParameterManager.getInstance().getParameter("http_proxy_host");
			int proxy_port = AppParameterManager.getInstance().getParameterAsInt("http_proxy_port");
			// demande de credential si nécessaire
			final String username = AppParameterManager.getInstance().getParameter("http_proxy_user");
			final String password = Utility.decode(AppParameterManager.getInstance().getParameter("http_proxy_password"));
			// An empty proxy host turns proxy use off, so the direct connection is used even when
			// use_http_proxy is true.
			if (!proxy_host.isEmpty()) {
				// Clearing first drops any authenticator left by an earlier call, so a proxy
				// without a user name gets no stale credentials.
				Authenticator.setDefault(null);
				if (!username.isEmpty()) {
					// set authenticator for proxy use
					Authenticator.setDefault(
							new Authenticator() {
								@Override
								protected PasswordAuthentication getPasswordAuthentication() {
									PasswordAuthentication p = new PasswordAuthentication(username, password.toCharArray());
									return p;
								}
							}
					);
				}
				SocketAddress addr = new InetSocketAddress(proxy_host, proxy_port);
				proxy = new Proxy(proxyType, addr);
			} else {
				use_proxy = false;
			}
		}
		try {
			// The service path is appended as-is with no separator added, so any slash between the
			// base URL and the path must come from remoteService.
			url = new URL(AppParameterManager.getInstance().getRemote_auth_url() + remoteService);
		} catch (MalformedURLException e) {
			Logger.error("URL mal formatée : " + AppParameterManager.getInstance().getRemote_auth_url() + "...");
			Logger.debug("URL mal formatée : " + url);
			Logger.debug(e.getMessage());
			throw e;
		}
		
		try {
			// crée une connexion avec le service de validation
			URLConnection conn = null;
			if (use_proxy) {
				conn = url.openConnection(proxy);
			} else {
				conn = url.openConnection();
			}
			// lire les données
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// Lines are joined without line breaks, so a multi-line JSON body arrives as
					// one string; an empty body leaves content as "".
					content += inputLine;				
				}
			}
		} catch (IOException e) {
			Logger.error("Erreur de connexion à l'URL " + AppParameterManager.getInstance().getRemote_auth_url() + "...");
			Logger.error("Cela peut venir d'un mauvais paramétrage du Proxy HTTP, de l'indisponibilié du service de connexion Prodige, ou d'un problème d'accès réseau");
			Logger.debug("Erreur de connexion à l'URL " + url);
			Logger.debug(e.getMessage());
			throw e;
		}
		
		// réinitialisation
		Authenticator.setDefault(null);

		return content;
	}
	
}
