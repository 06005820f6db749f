/*
 * Shows a licence text in a read-only JEditorPane inside a modal dialog that openDialog reuses as
 * a single instance. The constructor queues the page load on the event thread. It picks the
 * ISO-8859 resource on Windows and the UTF-8 one elsewhere, so the text displays with the right
 * encoding. The Fermer button hides and disposes the dialog. Closing from the title bar only hides
 * it.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.Utility;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.exec.OS;

public class PmaLicence extends JDialog {
	private static final long serialVersionUID = 2714096876158127486L;
	private final String LICENCE_UTF8_RESOURCE = "/resources/licence.utf8.txt";
	private final String LICENCE_ISO8859_RESOURCE = "/resources/licence.iso8859.txt";
	private static PmaLicence instance;
	private JPanel contentPane;

	/**
	 * Constructeur
	 * 
	 * @param parent
	 */
	public PmaLicence(JFrame parent) {
		super(parent, "Licence", Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(IconFactory.ICON_PRODIGE.getImage());
		// HIDE_ON_CLOSE only hides the dialog, while Fermer also disposes it. Either way the modal
		// setVisible in openDialog returns.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setBounds(100, 100, 600, 380);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		contentPane.add(panel, BorderLayout.SOUTH);
		
		JScrollPane scrollPane = new JScrollPane();
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		final JEditorPane htmlPane = new JEditorPane();
		// Chargement du fichier de licence de maniere asynchrone
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					if (OS.isFamilyWindows()) {
						htmlPane.setPage(Utility.getResource(LICENCE_ISO8859_RESOURCE));
					} else {
						htmlPane.setPage(Utility.getResource(LICENCE_UTF8_RESOURCE));
					}
				} catch (IOException e) {
					Logger.warn("Impossible de charger la licence");
				}
			}
		});
		htmlPane.setEditable(false);
		scrollPane.setViewportView(htmlPane);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		JButton btnValider = new JButton("Fermer");
		panel.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
	}
	
	private static PmaLicence getInstance(final JFrame parent) {
		if (instance == null) {
			instance = new PmaLicence(parent);
		}
		return instance;
	}
	
	/**
	 * Ferme la fenêtre
	 */
	private void closeWindow() {
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Affiche la popup en la centrant sur son parent
	 */
	public static void openDialog(final JFrame parent) {
		getInstance(parent).setLocationRelativeTo(parent);
		// Blocks until the dialog is hidden, because it is application-modal.
		getInstance(parent).setVisible(true);
	}
}
