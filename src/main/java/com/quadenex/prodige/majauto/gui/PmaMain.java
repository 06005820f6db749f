/*
 * Builds the main window: a deposit tab whose table can be filtered by format, a withdrawal tab
 * whose table has an editable checkbox column, button columns, scheduled-task checkboxes and a
 * status bar. Each table is rebuilt from the facade's layer lists, together with a parallel row
 * list, so a selected row index leads straight to its layer object. Server operations go through
 * runServerAction, which runs them on a new thread and then, back on the event thread, refreshes
 * both tables and reports the Status through handleStatusReturn. initializeData must be called
 * once the connection is made; until then both tables and the task checkboxes stay empty.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Lock;
import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Layer;
import com.quadenex.prodige.majauto.model.LayerExport;
import com.quadenex.prodige.majauto.model.LayerFormat;
import com.quadenex.prodige.majauto.model.LayerImport;
import com.quadenex.prodige.majauto.model.Status;
import com.quadenex.prodige.majauto.model.Task;
import com.quadenex.prodige.majauto.model.TaskArchive;
import com.quadenex.prodige.majauto.model.TaskExport;
import com.quadenex.prodige.majauto.model.TaskImport;
import com.quadenex.prodige.majauto.model.Utility;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Fenêtre principale : liste des dépôts, liste des retraits, tâches planifiées et barre de statut.
 * Observe les deux listes de couches ; celles modifiées par une action sur le serveur sont relues à sa fin.
 */
public class PmaMain implements Observer {

	private JFrame frame;
	private PmaStatusBar statusBar;

	private JTable tableExport;
	private DefaultTableModel modelExport;
	private JComboBox<Object> cbFormats;
	/**
	 * Layers in the same order as the rows of modelExport. getSelectedLayers uses a selected row
	 * index as an index into this list, so refreshExport always clears and refills both together.
	 * No row sorter is installed, so view and model rows match.
	 */
	private final List<LayerExport> exportRows = new ArrayList<LayerExport>();
	private JCheckBox chkExport;
	private JLabel lblTimeExport;

	private JTable tableImport;
	private DefaultTableModel modelImport;
	/**
	 * Same rule as exportRows, for modelImport. Its setValueAt also uses the row index to find the
	 * layer whose download flag changed.
	 */
	private final List<LayerImport> importRows = new ArrayList<LayerImport>();
	private JCheckBox chkImport;
	private JCheckBox chkImportArchives;

	/**
	 * Action sur le serveur, exécutée hors du thread graphique
	 */
	private abstract class ServerAction {
		/**
		 * Runs on a worker thread, so it must not touch Swing components. It returns the Status
		 * shown once it ends, and runServerAction turns any exception it throws into an error
		 * Status.
		 */
		abstract Status run();
	}

	public PmaMain() {
		frame = new JFrame();
		frame.setIconImage(IconFactory.ICON_PRODIGE.getImage());
		frame.setTitle(getTitle());
		frame.setBounds(100, 100, 1000, 560);
		// Closing the window does nothing by itself. The listener below calls exit(), so the close
		// button and the Quitter menu item end the program the same way.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		frame.setJMenuBar(createMenuBar());

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Dépôts", createExportPanel());
		tabs.addTab("Retraits", createImportPanel());
		frame.getContentPane().add(tabs, BorderLayout.CENTER);

		statusBar = new PmaStatusBar();
		frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
		// A null argument centres the window on the screen, which replaces the 100,100 position
		// given to setBounds but keeps the 1000x560 size.
		frame.setLocationRelativeTo(null);
	}

	public JFrame getFrame() {
		return frame;
	}

	private String getTitle() {
		// The service name is read when this is called, so the constructor and initializeData can
		// show different values.
		return "Prodige Maj Auto v2 - " + AppFacade.getInstance().getAppParameter("auth_service");
	}

	/**
	 * Remplit les deux listes et lit l'état des tâches planifiées, une fois la connexion établie
	 */
	public void initializeData() {
		// le service a pu changer dans la fenêtre de connexion
		frame.setTitle(getTitle());
		// Both lists notify this window, and update only acts on notifications that arrive on the
		// event thread. Observable does not register the same observer twice, so calling this
		// method again adds no duplicate.
		AppFacade.getInstance().getListExport().addObserver(this);
		AppFacade.getInstance().getListImport().addObserver(this);
		refreshExport();
		refreshImport();
		// Sets the three task checkboxes and the export time label from the installed tasks and
		// the stored parameters.
		refreshTaskStates();
	}

	@Override
	public void update(Observable o, Object arg) {
		// notifiée par une action sur le serveur : les tables sont rafraîchies à la fin de l'action
		if (!EventQueue.isDispatchThread())
			return;
		// Notifications from a runServerAction worker thread are dropped above, because that
		// method refreshes both tables itself once the action ends. Any observable other than the
		// export list is taken to be the import list.
		if (o == AppFacade.getInstance().getListExport()) {
			refreshExport();
		} else {
			refreshImport();
		}
	}

	/**
	 * Affiche le résultat d'une action : message bref si OK, boîte de dialogue sinon
	 */
	public void handleStatusReturn(Status status) {
		// Only STATUS_OK stays quiet, as a status bar message. INFO and WARNING open their own
		// modal dialogs, and any other code, including errors, opens an error dialog. Each dialog
		// blocks the event thread until it is dismissed.
		switch (status.getCode()) {
		case Status.STATUS_OK:
			statusBar.displayMessage("Opération terminée");
			break;
		case Status.STATUS_INFO:
			JOptionPane.showMessageDialog(frame, status.getMessage(), "Information", JOptionPane.INFORMATION_MESSAGE);
			break;
		case Status.STATUS_WARNING:
			JOptionPane.showMessageDialog(frame, status.getMessage(), "Avertissement", JOptionPane.WARNING_MESSAGE);
			break;
		default:
			JOptionPane.showMessageDialog(frame, status.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Ferme la fenêtre et termine le programme
	 */
	public void exit() {
		frame.dispose();
		Logger.info("Application terminée");
		// System.exit ends the JVM even while a worker thread started by runServerAction is still
		// running. Its lock is then never released by the finally block.
		System.exit(0);
	}

	// ========== CONSTRUCTION ==========

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu mnFichier = new JMenu("Fichier");
		menuBar.add(mnFichier);
		mnFichier.add(createMenuItem("Quitter", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}));

		JMenu mnParametres = new JMenu("Paramètres");
		menuBar.add(mnParametres);
		mnParametres.add(createMenuItem("Proxy FTP...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new PmaProxyFtp(frame).setVisible(true);
			}
		}));
		mnParametres.add(createMenuItem("Proxy HTTP...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new PmaProxyHttp(frame).setVisible(true);
			}
		}));
		mnParametres.add(createMenuItem("Compte des tâches planifiées...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new PmaPlanifiedTasks(frame).setVisible(true);
			}
		}));

		JMenu mnAide = new JMenu("Aide");
		menuBar.add(mnAide);
		mnAide.add(createMenuItem("Licence...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PmaLicence.openDialog(frame);
			}
		}));
		return menuBar;
	}

	private JMenuItem createMenuItem(String label, ActionListener listener) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(listener);
		return item;
	}

	private JButton createButton(JPanel panel, String label, ActionListener listener) {
		JButton button = new JButton(label);
		button.addActionListener(listener);
		panel.add(button);
		return button;
	}

	/**
	 * Panneau de boutons en colonne, à droite de la table
	 */
	private JPanel createButtonsPanel(JPanel tab) {
		JPanel east = new JPanel(new BorderLayout());
		east.setBorder(new EmptyBorder(0, 5, 0, 0));
		// Zero rows with one column lets the grid take any number of buttons, with 5-pixel gaps.
		// Placing it NORTH in a BorderLayout keeps each button at its preferred height instead of
		// stretching the column to the table's height.
		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		east.add(buttons, BorderLayout.NORTH);
		tab.add(east, BorderLayout.EAST);
		return buttons;
	}

	private JPanel createExportPanel() {
		JPanel tab = new JPanel(new BorderLayout(0, 5));
		tab.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(new JLabel("Format : "));
		// Selecting an entry fires the listener, which filters the table again. refreshExport
		// filters only on entries that are LayerFormat objects, so any other entry shows every
		// layer.
		cbFormats = new JComboBox<Object>(AppFacade.getInstance().getLayerFormatsForComboBox());
		cbFormats.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshExport();
			}
		});
		north.add(cbFormats);
		tab.add(north, BorderLayout.NORTH);

		modelExport = new DefaultTableModel(new Object[] {"Couche", "Fichier", "Format", "Date de dépôt"}, 0) {
			private static final long serialVersionUID = -2043546546112379140L;
			// No cell can be edited, so the rows change only when refreshExport rebuilds them.
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		tableExport = new JTable(modelExport);
		tableExport.setFillsViewportHeight(true);
		tableExport.getTableHeader().setReorderingAllowed(false);
		tab.add(new JScrollPane(tableExport), BorderLayout.CENTER);

		JPanel buttons = createButtonsPanel(tab);
		createButton(buttons, "Ajouter une couche...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAddLayer();
			}
		});
		createButton(buttons, "Enlever de la liste", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<LayerExport> layers = getSelectedLayers(tableExport, exportRows);
				// Runs at once on the event thread, with no lock or task check, unlike the server
				// buttons below. No refresh is called here, so the table changes only if the list
				// notifies its observers, which update accepts on this thread.
				if (!layers.isEmpty())
					handleStatusReturn(AppFacade.getInstance().removeLocalLayers(AppFacade.getInstance().getListExport(), layers));
			}
		});
		createButton(buttons, "Ouvrir", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On an empty selection getSelectedLayers has already shown its message, and an
				// empty list is passed on.
				AppFacade.getInstance().openLayers(getSelectedLayers(tableExport, exportRows));
			}
		});
		createButton(buttons, "Déposer maintenant", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runServerAction(Lock.LOCK_DEPOT, Task.TaskType.EXPORT, "Dépôt des couches...", new ServerAction() {
					Status run() {
						return AppFacade.getInstance().doExport();
					}
				});
			}
		});
		createButton(buttons, "Archiver la sélection", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selection is captured before the worker starts, so the action acts on the
				// layers selected at the moment of the click even if the tables are rebuilt
				// meanwhile.
				final List<LayerExport> layers = getSelectedLayers(tableExport, exportRows);
				if (layers.isEmpty())
					return;
				runServerAction(Lock.LOCK_DEPOT, Task.TaskType.ARCHIVE, "Archivage des couches...", new ServerAction() {
					Status run() {
						return AppFacade.getInstance().archiveLayers(AppFacade.getInstance().getListExport(), layers);
					}
				});
			}
		});
		createButton(buttons, "Tout archiver", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionArchiveAll();
			}
		});
		createButton(buttons, "Supprimer du serveur", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final List<LayerExport> layers = getSelectedLayers(tableExport, exportRows);
				if (layers.isEmpty())
					return;
				// Passing null skips the running-task check, so only the three locks can block
				// this deletion.
				runServerAction(Lock.LOCK_FTP, null, "Suppression des couches du serveur...", new ServerAction() {
					Status run() {
						return AppFacade.getInstance().removeRemoteLayers(AppFacade.getInstance().getListExport(), layers);
					}
				});
			}
		});
		createButton(buttons, "Supprimer les archives", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final List<LayerExport> layers = getSelectedLayers(tableExport, exportRows);
				if (layers.isEmpty())
					return;
				runServerAction(Lock.LOCK_FTP, null, "Suppression des archives du serveur...", new ServerAction() {
					Status run() {
						return AppFacade.getInstance().removeRemoteArchivedLayers(AppFacade.getInstance().getListExport(), layers);
					}
				});
			}
		});

		JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
		chkExport = new JCheckBox("Dépôt planifié (et archivage)");
		chkExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionExportTask();
			}
		});
		south.add(chkExport);
		lblTimeExport = new JLabel();
		south.add(lblTimeExport);
		createButton(south, "Modifier l'heure...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The && stops at the first false part. The task is reinstalled only when a new
				// time was confirmed and the checkbox is ticked, so an installed task takes the
				// new time.
				if (openExportTimeDialog() && chkExport.isSelected()) {
					// la tâche installée reprend la nouvelle heure
					handleStatusReturn(AppFacade.getInstance().doInstallExportTask());
				}
			}
		});
		tab.add(south, BorderLayout.SOUTH);
		return tab;
	}

	private JPanel createImportPanel() {
		JPanel tab = new JPanel(new BorderLayout(0, 5));
		tab.setBorder(new EmptyBorder(5, 5, 5, 5));

		modelImport = new DefaultTableModel(new Object[] {"Retrait", "Couche", "Service", "Fichier distant",
				"Dossier local", "Nom local", "Détection", "Téléchargement", "Archive"}, 0) {
			private static final long serialVersionUID = 5129376404402815213L;
			public boolean isCellEditable(int row, int column) {
				// Only column 0 can be edited. Because getColumnClass gives Boolean there, JTable
				// draws it as a checkbox and the editor returns a Boolean, which makes the cast in
				// setValueAt hold.
				return column == 0;
			}
			public Class<?> getColumnClass(int column) {
				return column == 0 ? Boolean.class : String.class;
			}
			public void setValueAt(Object value, int row, int column) {
				// Calling super first updates the shown cell, then the layer at the same index
				// gets the flag and the whole import list is saved on each click. addRow in
				// refreshImport does not go through setValueAt, so filling the table triggers no
				// saves.
				super.setValueAt(value, row, column);
				// case à cocher : la couche est marquée pour le retrait et la liste enregistrée
				importRows.get(row).requiresDownload((Boolean) value);
				AppFacade.getInstance().getListImport().saveConfig();
			}
		};
		tableImport = new JTable(modelImport);
		tableImport.setFillsViewportHeight(true);
		tableImport.getTableHeader().setReorderingAllowed(false);
		tab.add(new JScrollPane(tableImport), BorderLayout.CENTER);

		JPanel buttons = createButtonsPanel(tab);
		createButton(buttons, "Mettre à jour la liste", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runServerAction(Lock.LOCK_FTP, null, "Mise à jour de la liste des retraits...", new ServerAction() {
					Status run() {
						return AppFacade.getInstance().doUpdateImportList();
					}
				});
			}
		});
		createButton(buttons, "Renommer / dossier local...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<LayerImport> layers = getSelectedLayers(tableImport, importRows);
				// Only the first selected layer is edited. No table refresh is called here, so the
				// new values appear only through the notifyChanges call below.
				if (!layers.isEmpty() && PmaRetraitDialog.openDialog(frame, layers.get(0)) == JOptionPane.OK_OPTION) {
					AppFacade.getInstance().getListImport().saveConfig();
					AppFacade.getInstance().getListImport().notifyChanges();
				}
			}
		});
		createButton(buttons, "Retirer la sélection", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final List<LayerImport> layers = getSelectedLayers(tableImport, importRows);
				if (layers.isEmpty())
					return;
				runServerAction(Lock.LOCK_RETRAIT, Task.TaskType.IMPORT, "Retrait des couches...", new ServerAction() {
					Status run() {
						// Calls TaskImport directly with the selected layers rather than going
						// through the facade. It still takes LOCK_RETRAIT and is refused while the
						// IMPORT task is running.
						return TaskImport.importLayers(layers);
					}
				});
			}
		});
		createButton(buttons, "Retirer les couches cochées", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runServerAction(Lock.LOCK_RETRAIT, Task.TaskType.IMPORT, "Retrait des couches...", new ServerAction() {
					Status run() {
						// Needs no selection: the facade handles the layers whose download flag is
						// set.
						return AppFacade.getInstance().doImport();
					}
				});
			}
		});
		createButton(buttons, "Ouvrir", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AppFacade.getInstance().openLayers(getSelectedLayers(tableImport, importRows));
			}
		});

		JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
		chkImport = new JCheckBox("Retrait planifié");
		chkImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both checkboxes share actionImportTask. The parameter name selects which start
				// time is read or generated, and the checkbox itself selects which task is
				// installed.
				actionImportTask(chkImport, "time_import_task");
			}
		});
		south.add(chkImport);
		chkImportArchives = new JCheckBox("Retrait planifié des archives");
		chkImportArchives.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionImportTask(chkImportArchives, "time_import_archive_task");
			}
		});
		south.add(chkImportArchives);
		tab.add(south, BorderLayout.SOUTH);
		return tab;
	}

	// ========== DONNEES ==========

	private void refreshExport() {
		// The selected item is read before the rows are cleared. A LayerFormat item keeps only
		// layers that hold that same instance, since != compares references. Any other item, such
		// as the one at index 0, keeps every layer.
		Object item = cbFormats.getSelectedItem();
		exportRows.clear();
		modelExport.setRowCount(0);
		for (LayerExport layer : AppFacade.getInstance().getListExport().getLayers()) {
			// l'élément 0 de la liste déroulante est la chaîne "(Tous les formats)"
			if (item instanceof LayerFormat && layer.getLayerFormat() != item)
				continue;
			exportRows.add(layer);
			LayerFormat lf = layer.getLayerFormat();
			// When a layer has no LayerFormat, the Format column falls back to the raw value from
			// getFormat.
			modelExport.addRow(new Object[] {layer.getName(), layer.getFileAsString(),
					lf != null ? lf.getName() : layer.getFormat(), layer.getExportdate()});
		}
	}

	private void refreshImport() {
		importRows.clear();
		modelImport.setRowCount(0);
		for (LayerImport layer : AppFacade.getInstance().getListImport().getLayers()) {
			importRows.add(layer);
			modelImport.addRow(new Object[] {layer.requiresDownload(), layer.getName(), layer.getService(),
					layer.getFilename(), layer.getFilepath(), layer.getLocalname(), layer.getDetectdate(),
					layer.getDownloaddate(), layer.getArchivedate()});
		}
	}

	private void refreshTaskStates() {
		// setSelected fires no ActionEvent, so refreshing the checkboxes never calls
		// actionExportTask or actionImportTask again.
		chkExport.setSelected(Task.isInstalled(TaskExport.TASK_NAME_EXPORT));
		chkImport.setSelected(Task.isInstalled(TaskImport.TASK_NAME_IMPORT));
		chkImportArchives.setSelected(Task.isInstalled(TaskImport.TASK_NAME_IMPORT_ARCHIVES));
		refreshExportTime();
	}

	private void refreshExportTime() {
		lblTimeExport.setText("Heure : " + AppFacade.getInstance().getAppParameter("time_export_task"));
	}

	/**
	 * Couches sélectionnées dans la table ; signale une sélection vide
	 */
	private <T extends Layer> List<T> getSelectedLayers(JTable table, List<T> rows) {
		List<T> layers = new ArrayList<T>();
		// getSelectedRows gives view indexes in ascending order. They index rows directly because
		// no sorter reorders the view.
		for (int row : table.getSelectedRows()) {
			layers.add(rows.get(row));
		}
		// The empty-selection message is shown here, so callers just return or pass the empty list
		// on.
		if (layers.isEmpty())
			handleStatusReturn(Status.INFO("Veuillez sélectionner au moins une couche"));
		return layers;
	}

	// ========== ACTIONS ==========

	/**
	 * Lance une action sur le serveur hors du thread graphique, sous son verrou, si aucune autre
	 * action sur le serveur ni la tâche concernée ne sont en cours (une seule connexion FTP)
	 */
	private void runServerAction(final int lockType, Task.TaskType taskType, String message, final ServerAction action) {
		// Any held lock blocks every action, whatever lockType asks for. Deposit and archive use
		// LOCK_DEPOT, server deletions and the list update use LOCK_FTP, and withdrawals use
		// LOCK_RETRAIT. A non-null taskType also blocks while that scheduled task runs.
		if (Lock.isLockedDepot() || Lock.isLockedRetrait() || Lock.isLockedFtp() || (taskType != null && AppFacade.getInstance().isRunningTask(taskType))) {
			handleStatusReturn(Lock.LOCKED_STATUS);
			return;
		}
		// The lock is taken on the event thread before the worker starts. The finally block below
		// releases it even when the action throws, and before the result is shown.
		Lock.lock(lockType);
		statusBar.startWait(message);
		new Thread(new Runnable() {
			public void run() {
				Status status;
				try {
					status = action.run();
				} catch (Exception e) {
					Logger.error("Erreur lors de l'exécution de l'action : " + e.getMessage());
					status = Status.ERROR("Erreur lors de l'exécution de l'action.\nConsulter les logs pour plus de détails : " + Logger.getLogPath());
				} finally {
					Lock.unlock(lockType);
				}
				// status is assigned in both try and catch, so it is copied to a final variable
				// that the Runnable below can capture.
				final Status result = status;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						statusBar.stopWait();
						// Both tables are refreshed whatever list the action changed, because
						// update ignored the notifications sent from the worker thread.
						refreshExport();
						refreshImport();
						handleStatusReturn(result);
					}
				});
			}
		}).start();
	}

	private void actionAddLayer() {
		JFileChooser jfc = new JFileChooser();
		// The all-files filter is removed and the first filter from PmaUtility is preselected.
		// That list must therefore hold at least one filter, or the [0] index fails.
		jfc.setAcceptAllFileFilterUsed(false);
		for (FileFilter ff : PmaUtility.getProdigeFileFilters()) {
			jfc.addChoosableFileFilter(ff);
		}
		jfc.setFileFilter(jfc.getChoosableFileFilters()[0]);
		if (jfc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		File file = jfc.getSelectedFile();

		// nom de la couche choisi dans le catalogue Prodige
		Object ret = PmaCatalogue.openDialog(frame);
		// The catalogue dialog's result is a Status to report or a String holding the layer name.
		// Any other return value ends the action without a change.
		if (ret instanceof Status) {
			handleStatusReturn((Status) ret);
		} else if (ret instanceof String) {
			String name = (String) ret;
			// Confirmation is asked only when the name is already listed, and any answer other
			// than Yes leaves the list unchanged.
			if (AppFacade.getInstance().getListExport().hasLayer(name)
					&& JOptionPane.showConfirmDialog(frame, "La couche " + name + " est déjà dans la liste des dépôts.\n"
							+ "Souhaitez-vous la remplacer ?", "Remplacer", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			Status status = AppFacade.getInstance().addOrReplaceLayerInExportList(name, file);
			// une couche remplacée n'est pas notifiée par la liste
			refreshExport();
			handleStatusReturn(status);
		}
	}

	private void actionArchiveAll() {
		int answer = JOptionPane.showConfirmDialog(frame, "Toutes les couches déposées vont être archivées.\n"
				+ "Souhaitez-vous réinitialiser les dates de dépôt et les signatures des couches ?",
				"Tout archiver", JOptionPane.YES_NO_CANCEL_OPTION);
		// Cancel and closing the dialog both abort. Yes archives and resets the deposit dates and
		// signatures, while No archives without resetting them.
		if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION)
			return;
		final boolean reinit = answer == JOptionPane.YES_OPTION;
		runServerAction(Lock.LOCK_DEPOT, Task.TaskType.ARCHIVE, "Archivage des couches...", new ServerAction() {
			Status run() {
				return AppFacade.getInstance().doArchive(reinit);
			}
		});
	}

	/**
	 * Saisie de l'heure du dépôt planifié, avant l'heure de la tâche PostGIS de Prodige
	 * @return true si l'heure a été validée et enregistrée
	 */
	private boolean openExportTimeDialog() {
		// max starts as the PostGIS time itself. If subtracting one minute fails, that value is
		// kept and a warning is logged. With the HH:MM:SS format of the minimum, 03:00:00 would
		// give 02:59:00.
		String max = Task.PRODIGE_POSTGIS_TASK_TIME;
		try {
			max = Utility.addMinutesToHour(Task.PRODIGE_POSTGIS_TASK_TIME, -1);
		} catch (Exception e) {
			Logger.warn("Impossible de calculer l'heure maximale du dépôt");
		}
		if (PmaTaskTime.openDialog(frame, "Heure du dépôt planifié (avant " + Task.PRODIGE_POSTGIS_TASK_TIME + ")",
				"00:00:00", max, "time_export_task") != JOptionPane.OK_OPTION)
			return false;
		// The parameters are persisted only after OK. The label then rereads time_export_task.
		AppParameterManager.getInstance().saveConfig();
		refreshExportTime();
		return true;
	}

	private void actionExportTask() {
		Status status;
		if (chkExport.isSelected()) {
			// Ticking with no stored time forces the time dialog. Cancelling it unticks the box
			// and installs nothing.
			if (AppFacade.getInstance().getAppParameter("time_export_task").isEmpty() && !openExportTimeDialog()) {
				chkExport.setSelected(false);
				return;
			}
			// The archive start time is generated once, when missing, and saved before the
			// install. TaskRulesTest checks that it falls between 04:00 and 05:00.
			if (AppFacade.getInstance().getAppParameter("time_archive_task").isEmpty()) {
				AppParameterManager.getInstance().setParameter("time_archive_task", TaskArchive.getNewStartTime());
				AppParameterManager.getInstance().saveConfig();
			}
			status = AppFacade.getInstance().doInstallExportTask();
		} else {
			status = AppFacade.getInstance().doUninstallExportTask();
		}
		handleStatusReturn(status);
		// The checkboxes are reset from the tasks actually installed, so a failed install or
		// uninstall shows the real state.
		refreshTaskStates();
	}

	private void actionImportTask(JCheckBox chk, String timeProperty) {
		// A reference comparison picks the archives task pair; any other checkbox uses the plain
		// import tasks.
		boolean archives = chk == chkImportArchives;
		Status status;
		if (chk.isSelected()) {
			if (AppFacade.getInstance().getAppParameter(timeProperty).isEmpty()) {
				// A missing start time is generated and saved before the install. TaskRulesTest
				// checks that it falls between 00:30 and 01:30.
				AppParameterManager.getInstance().setParameter(timeProperty, TaskImport.getNewStartTime());
				AppParameterManager.getInstance().saveConfig();
			}
			status = archives ? AppFacade.getInstance().doInstallImportArchivesTask() : AppFacade.getInstance().doInstallImportTask();
		} else {
			status = archives ? AppFacade.getInstance().doUninstallImportArchivesTask() : AppFacade.getInstance().doUninstallImportTask();
		}
		handleStatusReturn(status);
		refreshTaskStates();
	}
}
