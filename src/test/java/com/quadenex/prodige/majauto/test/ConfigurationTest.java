/*
 * Checks configuration loading and platform access: gpg-signed key=value files are decoded into
 * the AppParameterManager singleton, and authentication and catalogue requests go to a local HTTP
 * stub built from two TSV files. setUp generates a signing key in the user's default gpg keyring,
 * exports its public key and starts the stub on a free port. Tests share that singleton, so those
 * that need connection parameters set them themselves, and tearDown clears them and stops the gpg
 * agent.
 */
package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Authentication;
import com.quadenex.prodige.majauto.model.Status;
import com.quadenex.prodige.majauto.model.Utility;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import platformstub.PlatformStub;

/**
 * Fichier de configuration signé avec gpg, connexion et catalogue de la plateforme (stand-in de
 * stubs/platform)
 */
public class ConfigurationTest {

	private static final AppParameterManager params = AppParameterManager.getInstance();
	private static File dir;
	private static File key;
	private static HttpServer platform;

	private static void gpg(String... args) throws Exception {
		// Three fixed options come before the caller's arguments, so gpg never prompts and always
		// overwrites its output. A non-zero exit code fails the calling test.
		String[] cmd = new String[args.length + 3];
		cmd[0] = "gpg";
		cmd[1] = "--batch";
		cmd[2] = "--yes";
		System.arraycopy(args, 0, cmd, 3, args.length);
		Assert.assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * Fichier de configuration signé par la clé du test
	 */
	private static File signedConfig(String name, String content) throws Exception {
		File ini = new File(dir, name + ".ini");
		FileUtils.writeStringToFile(ini, content, "UTF-8");
		File signed = new File(dir, name + ".gpg");
		// The output is signed rather than encrypted, and a second call with the same name
		// overwrites both files.
		gpg("--output", signed.getAbsolutePath(), "--sign", ini.getAbsolutePath());
		return signed;
	}

	private static File config() throws Exception {
		return signedConfig("conf", "ftp_host=127.0.0.1\nftp_port=2121\nftp_user=pma\nftp_password=pma\n"
				+ "url=127.0.0.1:8080/\nservice=SVC\nftp_proxy_host=proxy.local\nftp_proxy_port=2100\n"
				+ "ftp_proxy_user=pu\nftp_proxy_password=pp\n");
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Created under the user's home directory rather than the system temp folder.
		dir = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "conf").toFile();
		// An empty passphrase through loopback pinentry lets key generation run without a prompt.
		// Without --homedir the key goes into the default keyring.
		gpg("--pinentry-mode", "loopback", "--passphrase", "", "--quick-gen-key", "Service <service@example.org>", "ed25519", "sign", "never");
		key = new File(dir, "service.key");
		gpg("--armor", "--output", key.getAbsolutePath(), "--export");

		File accounts = new File(dir, "comptes.tsv");
		FileUtils.writeStringToFile(accounts, "demo\tsecret\tdemo@example.org\n", "UTF-8");
		File layers = new File(dir, "couches.tsv");
		FileUtils.writeStringToFile(layers, "communes\tCommunes\nroutes\tRoutes départementales\n", "UTF-8");
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort().
		platform = PlatformStub.start(0, accounts, layers);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		platform.stop(0);
		FtpFixture.clearParameters();
		new ProcessBuilder("gpgconf", "--kill", "gpg-agent").start().waitFor();
	}

	@Test
	public void testDecodeConfig() throws Exception {
		Assert.assertTrue(Authentication.importPublicKey(key));
		Assert.assertTrue(Authentication.decodeAuthConfig(config(), true).isOk());
		Assert.assertEquals("127.0.0.1:2121", params.getRemote_ftp_host());
		Assert.assertEquals("pma", params.getRemote_ftp_user());
		Assert.assertEquals("http://127.0.0.1:8080", params.getRemote_auth_url());
		Assert.assertEquals("SVC", params.getRemote_auth_service());
		Assert.assertEquals("SVC", params.getParameter("auth_service"));
		Assert.assertEquals("1", params.getParameter("use_ftp_proxy"));
		Assert.assertEquals("pp", Utility.decode(params.getParameter("ftp_proxy_password")));

		// au démarrage suivant, la copie enregistrée dans ~/.pmav2 est décodée
		Assert.assertEquals("conf.gpg", params.getParameter("auth_file"));
		// Only the file name conf.gpg is kept in auth_file, and decodeConfig finds and decodes
		// that copy without being given a file.
		Assert.assertTrue(params.decodeConfig().isOk());
		Assert.assertTrue(params.isConfigFileOk());
	}

	@Test
	public void testConfigErrors() throws Exception {
		Assert.assertFalse(Authentication.importPublicKey(new File(dir, "absente.key")));
		// A config with no ftp_host is refused, with the reason in the message.
		Status s = Authentication.decodeAuthConfig(signedConfig("sans-hote", "ftp_port=21\nurl=x\nservice=SVC\n"), true);
		Assert.assertEquals(Status.STATUS_ERROR, s.getCode());
		Assert.assertTrue(s.getMessage().contains("l'hôte FTP est vide"));

		// signé par une clé qui n'a pas été importée : la signature n'est pas vérifiée
		File other = Files.createTempDirectory(dir.toPath(), "gnupg").toFile();
		gpg("--homedir", other.getAbsolutePath(), "--pinentry-mode", "loopback", "--passphrase", "", "--quick-gen-key", "Autre <autre@example.org>", "ed25519", "sign", "never");
		File unknown = new File(dir, "inconnue.gpg");
		// Rewrites conf.ini so that the second key can sign the same content, then stops that home
		// directory's own agent.
		config();
		gpg("--homedir", other.getAbsolutePath(), "--output", unknown.getAbsolutePath(), "--sign", new File(dir, "conf.ini").getAbsolutePath());
		new ProcessBuilder("gpgconf", "--homedir", other.getAbsolutePath(), "--kill", "gpg-agent").start().waitFor();
		Assert.assertEquals(Status.STATUS_ERROR, Authentication.decodeAuthConfig(unknown, true).getCode());

		// contenu illisible : le fichier déchiffré ne reste pas sur le disque
		Assert.assertEquals(Status.STATUS_ERROR, Authentication.decodeAuthConfig(signedConfig("barre", "ftp_password=p\\user\n"), true).getCode());
		// The decrypted temporary file is named after the signed file plus .tmp.
		Assert.assertFalse(Utility.createTemporaryFile("barre.gpg.tmp").exists());
	}

	@Test
	public void testResetParameters() throws Exception {
		Assert.assertTrue(Authentication.decodeAuthConfig(config(), true).isOk());
		params.setParameter("ftp_proxy_host", "autre");
		params.setParameter("ftp_proxy_password", Utility.encode("autre"));
		params.setParameter("use_ftp_proxy", "0");
		params.setParameter("auth_service", "AUTRE");
		// Resetting replaces every locally changed value with the one from the decoded config,
		// including the service name and the proxy switch.
		Assert.assertTrue(params.resetParameters().isOk());
		Assert.assertEquals("proxy.local", params.getParameter("ftp_proxy_host"));
		Assert.assertEquals("pp", Utility.decode(params.getParameter("ftp_proxy_password")));
		Assert.assertEquals("1", params.getParameter("use_ftp_proxy"));
		Assert.assertEquals("SVC", params.getParameter("auth_service"));

		// Overwrites the saved copy in the user directory with unreadable content, so a reset must
		// fail and must leave no temporary file.
		FileUtils.copyFile(signedConfig("conf", "ftp_password=p\\user\n"), Utility.getFileRelativeToUserDir("conf.gpg"));
		Assert.assertEquals(Status.STATUS_ERROR, params.resetParameters().getCode());
		Assert.assertFalse(Utility.createTemporaryFile("conf.gpg.tmp").exists());
	}

	@Test
	public void testAuthenticate() throws Exception {
		// Only the URL matters for these calls, pointing at the stub's actual port.
		params.setAuthParameters("127.0.0.1:21", "pma", "pma", "http://127.0.0.1:" + platform.getAddress().getPort(), "SVC");
		Assert.assertTrue(Authentication.authenticate("demo", "secret").isOk());
		// The mail comes from the third column of the account line that matches the login.
		Assert.assertEquals("demo@example.org", params.getParameter("auth_mail"));
		Assert.assertEquals(Status.STATUS_ERROR, Authentication.authenticate("demo", "faux").getCode());

		// réponse vide du service de connexion
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 sends status 200 with no body, which authentication must report as an
		// error.
		empty.createContext("/", e -> { e.sendResponseHeaders(200, -1); e.close(); });
		empty.start();
		params.setAuthParameters("127.0.0.1:21", "pma", "pma", "http://127.0.0.1:" + empty.getAddress().getPort(), "SVC");
		Assert.assertEquals(Status.STATUS_ERROR, Authentication.authenticate("demo", "secret").getCode());
		empty.stop(0);
	}

	@Test
	public void testCatalogue() throws Exception {
		params.setAuthParameters("127.0.0.1:21", "pma", "pma", "http://127.0.0.1:" + platform.getAddress().getPort(), "SVC");
		// Each catalogue entry is a pair of identifier and label, in the order of the layers file.
		Assert.assertEquals(Arrays.asList(Arrays.asList("communes", "Communes"), Arrays.asList("routes", "Routes départementales")),
				AppFacade.getInstance().getCatalogue());
	}
}
