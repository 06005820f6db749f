package com.quadenex.prodige.majauto;

import com.quadenex.prodige.majauto.gui.PmaConnect;
import com.quadenex.prodige.majauto.gui.PmaMain;
import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Status;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PmaLauncher {

	public static void main(final String args[]) {

		//Gérer les options
		GnuParser p = new GnuParser();
		Options opts = new Options();
		opts.addOption("d", "debug", false, "forcer le mode debug dans les logs");
		CommandLine cl = null;
		try {
			// La lecture s'arrête à la première option inconnue (l'option de la tâche), gardée comme
			// argument. En cas d'erreur, cl reste null : pas de debug, tous les arguments sont gardés.
			cl = p.parse(opts, args, true);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		boolean debug = cl != null && cl.hasOption("d");

		//Supprimer les options GNU du tableau si nécessaire
		final String[] args_reduced;
		// ArrayList.remove drops only the first exact "-d" and the first "--debug". Other
		// spellings stay and may be taken as the task argument.
		if(debug) {
			ArrayList<String> l = new ArrayList<String>(Arrays.asList(args));
			l.remove("-d");
			l.remove("--debug");
			args_reduced = l.toArray(new String[0]);
		}
		else {
			args_reduced = args;
		}

		//Configurer le logger
		Logger.configure(debug);
		Logger.info("Application démarrée...");


		// Any remaining argument switches to scheduled mode, and only the first one is passed to
		// executePlanifiedTask.
		final boolean IS_CLI = args_reduced.length > 0;
		final String arg = IS_CLI ? args_reduced[0] : "";

		// Runs on the Swing event thread, so the one-minute wait below blocks it too.
		EventQueue.invokeLater(new Runnable() {
			public void run() {

				//Traiter le fichier de configuration de l'application
				Status status = AppParameterManager.getInstance().decodeConfig();

				//Exécution depuis la ligne de commande
				if(IS_CLI)
				{
					if(!status.isOk()) {
						Logger.error("Tâche planifiée : "+status.getMessage());
					}
					else
					{
						//Pause 1min avant d'exécuter la tâche planifiée
						try {
							// 1000 * 60 = 60,000 ms. An interruption just ends the wait early.
							Thread.sleep(1000 * 60);
						} catch (Exception e) {}
						AppFacade.getInstance().executePlanifiedTask(arg);
					}
				}
				//Exécution depuis l'interface graphique
				else
				{
					//GUI : Définir le thème
					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						UIManager.put("swing.boldMetal", Boolean.FALSE); 
					} catch (Exception e) {
						Logger.warn("Impossible de configurer le thème : "+e.getMessage());
					}
					//GUI : Interface de configuration des connexions
					final PmaMain main = new PmaMain();
					// The connection dialog appears only if the config decoded. A bad status or a
					// dialog that is not OK exits.
					if (status.isOk() && PmaConnect.openDialog(main.getFrame()) == JOptionPane.OK_OPTION) {
						main.initializeData();
						//GUI : Interface de configuration des paramètres
						main.getFrame().setVisible(true);
					}
					else
					{
						if(!status.isOk())
							main.handleStatusReturn(status);
						main.exit();
					}
				}
			}
		});
	}
}
