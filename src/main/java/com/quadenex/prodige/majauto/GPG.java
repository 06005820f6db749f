package com.quadenex.prodige.majauto;

import com.quadenex.prodige.majauto.model.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class GPG {

	/**
	 * Returns the file named from input plus ".tmp". When gpg is missing or the command fails, for
	 * example when the signature cannot be checked, the output is deleted and an IOException is
	 * thrown.
	 */
	public static File decrypt(File input) throws IOException {

		File output = Utility.createTemporaryFile(input.getName()+".tmp");

		if (!checkGPG()) {
			throw new IOException("Commande gpg indisponible");
		}

		try {

			// Each argument is passed apart, so paths with spaces survive without quotes. --yes
			// stops gpg from waiting for confirmation before it overwrites output.
			String[] cmd = {"gpg", "--yes", "--output", output.getAbsolutePath(), "--decrypt", input.getAbsolutePath()};

			if (!Utility.runCmd(cmd))
			{
				Logger.error("Erreur avec la commande gpg : "+String.join(" ", cmd));
				throw new IOException("Échec du déchiffrement de " + input.getName());
			}

		} catch (Exception e) {
			// gpg écrit le contenu d'un fichier signé même quand la signature n'est pas vérifiée
			output.delete();
			throw new IOException(e.getMessage(), e);
		}

		return output;
	}
	
	/**
	 * True only when gpg answers and the import command reports success.
	 */
	public static boolean importPublicKey(File input) {

		if (!checkGPG()) {
			return false;
		}

		try {

			String[] cmd = {"gpg", "--yes", "--import", input.getAbsolutePath()};

			if (!Utility.runCmd(cmd))
			{
				Logger.error("Erreur avec la commande gpg : "+String.join(" ", cmd));
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Probes for gpg by running "gpg --version". A failed run or any exception counts as
	 * unavailable.
	 */
	public static boolean checkGPG() {

		try {

			String[] cmd = {"gpg", "--version"};

			if (!Utility.runCmd(cmd))
			{
				Logger.error("Erreur avec la commande gpg : "+String.join(" ", cmd));
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@SuppressWarnings("unused")
	private static String getStdInput(Process p) {

		String ret = "";
		try{
			BufferedReader buff = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			while ((s = buff.readLine()) != null){
				ret += s;
			}
			buff.close();
		} catch (IOException e) {
			Logger.error("Erreur de lecture du flux d'entrée : "+e.getMessage());
			Logger.debug(e.getMessage());
		}

		return ret;
	}

	/**
	 * Lines are joined with no separator, so line breaks are lost.
	 */
	private static String getStdError(Process p) {

		String ret = "";
		try{
			BufferedReader buff = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String s;
			while ((s = buff.readLine()) != null){
				ret += s;
			}
			buff.close();
		} catch (IOException e) {
			Logger.error("Erreur de lecture du flux d'erreur : "+e.getMessage());
			Logger.debug(e.getMessage());
		}

		return ret;
	}

}
