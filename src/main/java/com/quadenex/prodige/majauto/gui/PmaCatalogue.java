package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.Status;
import com.google.gson.JsonSyntaxException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog listing catalogue entries, with one shared instance. openDialog returns the first
 * column of the validated row, a Status if the download failed, or null otherwise.
 */
public class PmaCatalogue extends JDialog {
	private static final long serialVersionUID = 2348731553369073099L;
	/**
	 * Built once with the first parent given. Later parents are only used to position the dialog.
	 */
	private static PmaCatalogue instance;
	private JPanel contentPane;
	private final JTable table;
	private final DefaultTableModel model;

	private List<List<String>> entries;
	private long lastTimeRefresh = 0;
	/**
	 * In minutes. 10 gives 10 * 60 * 1000 = 600000 ms between downloads.
	 */
	private final int REFRESH_FREQ = 10;
	private static Object returnValue;

	/**
	 * Constructeur privé
	 * 
	 * @param parent
	 */
	private PmaCatalogue(JFrame parent) {
		// Application modal: setVisible(true) blocks until the dialog is hidden, so openDialog can
		// read returnValue afterwards.
		super(parent, "Catalogue Prodige", Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(IconFactory.ICON_PRODIGE.getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(100, 100, 680, 320);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		table = new JTable();
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane.setViewportView(table);
		
		// Initialisation de la table sans en autoriser la modification par l'utilisateur
		model = new DefaultTableModel() {
			private static final long serialVersionUID = 2463298685813412586L;
			public boolean isCellEditable(int row, int column) {
                return false;
            }
		};
		model.addColumn("Table POSTGIS");
		model.addColumn("Nom de la couche");
		table.setModel(model);
		table.getTableHeader().setReorderingAllowed(false);
		
		table.setAutoCreateRowSorter(true);
		
		JPanel south = new JPanel();
		contentPane.add(south, BorderLayout.SOUTH);
		
		JButton btnValider = new JButton("Valider");
		south.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionValidate();
			}
		});
		JButton btnAnnuler = new JButton("Annuler");
		south.add(btnAnnuler);
		btnAnnuler.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});

		setLocationRelativeTo(parent);
	}

	private static PmaCatalogue getInstance(final JFrame parent) {
		if (instance == null) {
			instance = new PmaCatalogue(parent);
		}
		return instance;
	}
	
	/**
	 * Lancé à l'ouverture de la popup.
	 * Vérifie si besoin une mise à jour du catalogue depuis Prodige.
	 */
	private void initialize() {
		if (requiresRefresh()) {
			// The download runs off the event thread, so the modal dialog can open while it is
			// still in progress.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The timestamp is updated only after a successful download, so a failure
						// makes the next opening retry.
						entries = AppFacade.getInstance().getCatalogue();
						updateLastTimeRefresh();
						Logger.debug("Fetching new data from Prodige Catalogue");
						refreshData();
					} catch (MalformedURLException e) {
						// The error is overwritten if the user then validates a selected row.
						returnValue = Status.ERROR("Erreur de connexion. Impossible de récupérer le catalogue Prodige.");
					} catch (IOException e) {
						returnValue = Status.ERROR("Erreur de connexion. Impossible de récupérer le catalogue Prodige.");
					} catch (JsonSyntaxException e) {
						returnValue = Status.ERROR("Erreur de récupération du catalogue Prodige.");
					}					
				}
			}).start();
		}
	}

	/**
	 * Actualise la table d'affichage du catalogue à partir des données
	 * téléchargées depuis le catalogue Prodige.
	 */
	private void refreshData() {
		// Called from the download thread, so the table model is changed on the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Cleared first so a repeated download does not duplicate rows.
				model.setRowCount(0);
				for (List<String> entry : entries ) {
					// Each entry needs at least two elements: index 0 is the table name returned
					// on validation, index 1 is the layer name.
					model.addRow(new Object[] {entry.get(0), entry.get(1)});
				}				
			}
		});
	}

	/**
	 * Indique si la table d'affichage du catalogue doit être mise à jour en
	 * fonction de la dernière fois où elle a été téléchargée depuis Prodige.
	 * @return
	 */
	private boolean requiresRefresh() {
		if (entries == null || lastTimeRefresh == 0) {
			return true;
		}
		// Le temps minimum entre deux tentatives de téléchargement est fixé dans REFRESH_FREQ (en minutes)
		if (lastTimeRefresh + REFRESH_FREQ * 60 * 1000 < new Date().getTime()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stocke dans une variable de classe l'heure de mise à jour de la table
	 * d'affichage depuis le catalogue Prodige.
	 */
	private void updateLastTimeRefresh() {
		lastTimeRefresh = new Date().getTime();
	}

	
	// ========== LISTENERS ==========
	private void actionValidate() {
		// -1 when nothing is selected, which leaves returnValue unchanged. With sorting on, this
		// is a view index, matching table.getValueAt.
		int row = table.getSelectedRow();
		if (row >= 0) {
			returnValue = table.getValueAt(row, 0);
		}
		closeWindow();
	}


	private void actionCancel() {
		closeWindow();
	}
	
	
	// ========== METHODES PRIVEES ==========
	

	/**
	 * Ferme la fenêtre
	 */
	private void closeWindow() {
		// Only hidden, so the instance and its downloaded entries are reused on the next opening.
		this.setVisible(false);
	}
	
	
	// ========== METHODES PUBLIQUES ==========
	/**
	 * Affiche la popup en la centrant sur son parent
	 */
	public static Object openDialog(final JFrame parent) {
		// Reset so a result from a previous opening is not returned again.
		returnValue = null;
		getInstance(parent).setLocationRelativeTo(parent);
		// Must run before setVisible, which blocks until the modal dialog closes.
		getInstance(parent).initialize();
		getInstance(parent).setVisible(true);
		return returnValue;
	}
}
