/*
 * Declares FTP session operations: connecting, with an optional proxy host, port and proxy
 * credentials, then moving between remote directories, transferring, renaming, deleting and
 * listing entries, with failures reported through boolean or list results rather than exceptions,
 * except on connect.
 */
package com.quadenex.prodige.majauto.ftp;

import java.io.File;
import java.util.List;

public interface FTPUtil {

	public boolean connect(final String host, final int port, final String user, final String password) throws Exception;
	public boolean connect(final String host, final int port, final String user, final String password,
			final String proxyHost, int proxyPort) throws Exception;
	public boolean connect(final String host, final int port, final String user, final String password,
			final String proxyHost, final int proxyPort, final String proxyUser, final String proxyPassword) throws Exception;

	public void disconnect();
	public boolean checkConnection();
	public boolean mkdir(String dir);
	public boolean cd(String dir);
	public boolean cdUp();
	public boolean directoryExists(String dirname);
	public boolean upload(File file);
	public boolean download(String filename, File file);
	public boolean rename(String oldname, String newname);
	public boolean delete(String filename);
	public boolean fileExists(String filename);
	/**
	 * caseSensitive chooses how the prefix is compared; in the shown implementation the
	 * one-argument form compares case-sensitively.
	 */
	public List<String> list(String filenameStartsWith, boolean caseSensitive);
	public List<String> list(String filenameStartsWith);
	public List<String> list();
	public List<String> listDirectories();

}
