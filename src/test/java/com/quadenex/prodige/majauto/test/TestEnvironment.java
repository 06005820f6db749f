package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.Logger;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Écouteur de surefire : crée le dossier personnel (user.home) et le trousseau gpg (GNUPGHOME,
 * accessible au seul propriétaire) des tests, dans target/, puis configure le Logger comme
 * PmaLauncher le fait au démarrage.
 */
public class TestEnvironment extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		new File(System.getProperty("user.home")).mkdirs();
		File gnupg = new File(System.getenv("GNUPGHOME"));
		if (gnupg.mkdirs()) {
			gnupg.setReadable(false, false);
			gnupg.setExecutable(false, false);
			gnupg.setReadable(true, true);
			gnupg.setExecutable(true, true);
		}
		Logger.configure(true);
	}
}
