/*
 * Remplaçant de la classe FTPClient de la bibliothèque ftp4j (servie par aucun dépôt) :
 * seuls les membres appelés par FTP4jWrapper. Le travail est confié au FTPClient de
 * commons-net, en mode passif et en transfert binaire ; tout échec lève une exception,
 * comme le fait ftp4j.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private boolean passive = true;

	public void setCharset(String charset) {
		client.setControlEncoding(charset);
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	public void setAutoNoopTimeout(long millis) {
		// Le NOOP automatique vise une session inactive ; le keep-alive de commons-net en envoie
		// pendant les transferts, ce qui fait échouer ceux qui dépassent ce délai (« Read timed
		// out »). Une session ne reste ouverte que le temps d'une tâche : le délai est ignoré.
	}

	public void connect(String host) throws IOException {
		connect(host, 21);
	}

	public void connect(String host, int port) throws IOException {
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Connexion refusée : " + reply);
		}
		setPassive(passive);
	}

	public void login(String user, String password) throws IOException {
		check(client.login(user, password));
		check(client.setFileType(FTP.BINARY_FILE_TYPE));
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		try {
			if (sendQuitCommand) {
				client.logout();
			}
		} finally {
			client.disconnect();
		}
	}

	public void createDirectory(String directoryName) throws IOException {
		check(client.makeDirectory(directoryName));
	}

	public void changeDirectory(String path) throws IOException {
		check(client.changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IOException {
		check(client.changeToParentDirectory());
	}

	public FTPFile[] list() throws IOException {
		org.apache.commons.net.ftp.FTPFile[] files = client.listFiles();
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		FTPFile[] ret = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			ret[i] = new FTPFile(files[i]);
		}
		return ret;
	}

	public void upload(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			check(client.storeFile(file.getName(), in));
		}
	}

	public void download(String remoteFileName, File localFile) throws IOException {
		boolean ok;
		try (OutputStream out = new FileOutputStream(localFile)) {
			ok = client.retrieveFile(remoteFileName, out);
		}
		if (!ok) {
			localFile.delete();
		}
		check(ok);
	}

	public void rename(String oldPath, String newPath) throws IOException {
		check(client.rename(oldPath, newPath));
	}

	public void deleteFile(String path) throws IOException {
		check(client.deleteFile(path));
	}

	private void check(boolean ok) throws IOException {
		if (!ok) {
			throw new IOException(client.getReplyString());
		}
	}
}
