/*
 * Shows a modal login dialog for Prodige and returns JOptionPane.YES_OPTION only when a login
 * fully succeeds. The configOk flag is read once when the dialog is built and picks one of two
 * layouts. In one, the stored service is shown and can be edited or reset. In the other, the user
 * must browse for a GPG parameter file and a key file. actionValidate runs its checks in a fixed
 * order: credentials, chosen files, key import, config decoding, authentication, then confirming
 * and saving a service change. openDialog first resets the static returnValue, then blocks on the
 * modal setVisible and reads the result once the dialog is hidden.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Authentication;
import com.quadenex.prodige.majauto.model.Status;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class PmaConnect extends JDialog {
	private static final long serialVersionUID = -2679661490302970626L;
	/**
	 * Built once by getInstance and reused by every openDialog call, so the layout chosen from
	 * configOk at that time stays for later openings.
	 */
	private static PmaConnect instance;
	private JPanel contentPane;
	private JTextField txtIdentifiant;
	private JPasswordField txtMotDePasse;
	private JTextField txtService;
	private JTextField txtKey;
	private JButton btnService;
	private JButton btnKey;

	/**
	 * A field initializer, so it is evaluated before the constructor body uses it to lay out the
	 * panel. It is not re-read afterwards, not even after decodeAuthConfig succeeds in this
	 * dialog.
	 */
	private boolean configOk = AppParameterManager.getInstance().isConfigFileOk();
	/**
	 * Static so openDialog can still read it after the modal setVisible call returns. openDialog
	 * resets it to CANCEL_OPTION, and only the last step of a successful actionValidate sets
	 * YES_OPTION.
	 */
	private static int returnValue;

	/**
	 * Constructeur
	 * 
	 * @param parent
	 */
	public PmaConnect(JFrame parent) {
		// APPLICATION_MODAL makes setVisible(true) block in openDialog until the dialog is hidden,
		// which is how openDialog picks up the outcome.
		super(parent, "Prodige Maj Auto v2 - Connexion", Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(IconFactory.ICON_PRODIGE.getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 450, 330);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout every child is placed only by its setBounds call, so moving or
		// resizing one component means shifting its neighbours by hand.
		contentPane.setLayout(null);
		
		JPanel panelConnexion = new JPanel();
		panelConnexion.setBorder(new TitledBorder(null, "Connexion Prodige", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));
		panelConnexion.setBounds(12, 12, 420, 99);
		contentPane.add(panelConnexion);
		panelConnexion.setLayout(null);

		JLabel lblIdentifiant = new JLabel("Identifiant");
		lblIdentifiant.setBounds(12, 32, 135, 15);
		panelConnexion.add(lblIdentifiant);

		JLabel lblMotDePasse = new JLabel("Mot de passe");
		lblMotDePasse.setBounds(12, 59, 135, 15);
		panelConnexion.add(lblMotDePasse);
		
		txtIdentifiant = new JTextField();
		txtIdentifiant.setBounds(136, 30, 272, 19);
		panelConnexion.add(txtIdentifiant);
		txtIdentifiant.setColumns(10);
		
		txtMotDePasse = new JPasswordField();
		txtMotDePasse.setBounds(136, 59, 272, 19);
		panelConnexion.add(txtMotDePasse);
		txtMotDePasse.setColumns(10);
		
		JButton btnConfigProxyHTTP = new JButton("Configurer le proxy HTTP...");
		btnConfigProxyHTTP.setBounds(264, 118, 165, 23);
		contentPane.add(btnConfigProxyHTTP);
		btnConfigProxyHTTP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				configureProxyHTTP();
			}
		});
		
		JPanel panelParams = new JPanel();
		panelParams.setBorder(new TitledBorder(null, "Paramètres", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));
		panelParams.setBounds(12, 144, 420, 101);
		contentPane.add(panelParams);
		panelParams.setLayout(null);
		
		// The hint text is empty when the configuration is already valid, so the label keeps its
		// slot without showing anything.
		JLabel lblVeuillezEntrerLe = new JLabel(configOk ? "" : "Veuillez renseigner un fichier chiffré de paramétrage et une clé");
		lblVeuillezEntrerLe.setEnabled(false);
		lblVeuillezEntrerLe.setForeground(Color.BLACK);
		lblVeuillezEntrerLe.setFont(new Font("Dialog", Font.PLAIN, 11));
		lblVeuillezEntrerLe.setBounds(12, 17, 396, 15);
		panelParams.add(lblVeuillezEntrerLe);
		
		JLabel lblFichier = new JLabel(configOk ? "Service" : "Fichier");
		lblFichier.setBounds(12, 44, 70, 15);
		panelParams.add(lblFichier);
		
		JLabel lblCl = new JLabel("Clé");
		lblCl.setBounds(12, 71, 70, 15);
		lblCl.setVisible(!configOk);
		panelParams.add(lblCl);
		
		txtService = new JTextField();
		txtService.setBounds(73, 42, 210, 19);
		// When the configuration is valid, the field is editable and prefilled with the stored
		// auth_service. Otherwise it holds the path picked in the GPG file chooser and cannot be
		// typed into.
		txtService.setEditable(configOk);
		txtService.setText(configOk ? AppParameterManager.getInstance().getParameter("auth_service") : "");
		panelParams.add(txtService);
		txtService.setColumns(10);
		
		txtKey = new JTextField();
		txtKey.setBounds(73, 71, 210, 19);
		// The key path can never be typed; only actionBtnKey fills it from a file chooser.
		txtKey.setEditable(false);
		txtKey.setVisible(!configOk);
		panelParams.add(txtKey);
		txtKey.setColumns(10);
		
		// One button serves both layouts: it resets the parameters when configOk is true and
		// browses for the encrypted file otherwise (see actionBtnService).
		btnService = new JButton(configOk ? "Réinitaliser" : "Parcourir...");
		btnService.setBounds(295, 39, 117, 25);
		panelParams.add(btnService);
		btnService.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionBtnService();
			}
		});
		
		// The key browse button exists only in the setup layout, so btnKey stays null when
		// configOk is true.
		if (!configOk) {
			btnKey = new JButton("Parcourir...");
			btnKey.setBounds(295, 66, 117, 25);
			panelParams.add(btnKey);
			btnKey.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionBtnKey();
				}
			});
		}
		
		JButton btnValider = new JButton("Se connecter");
		btnValider.setBounds(161, 256, 127, 25);
		contentPane.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionValidate();				
			}
		});
		
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Retourne une référence sur l'objet unique de la classe
	 * 
	 * @param parent
	 * @return
	 */
	private static PmaConnect getInstance(final JFrame parent) {
		if (instance == null) {
			instance = new PmaConnect(parent);
		}
		return instance;
	}

	/**
	 * Ouvre la fenêtre de paramétrage du proxy HTTP
	 */
	private void configureProxyHTTP() {
		// A new proxy dialog is created on each click, owned by the JFrame this dialog was built
		// with, so the cast holds.
		new PmaProxyHttp((JFrame) this.getParent()).setVisible(true);		
	}
	
	private void actionBtnService() {
		// Only an explicit Yes starts the reset. Closing the confirmation stops it, as No does.
		if (configOk) {
			// Réinitialisation de la configuration
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, 
					"Vous êtes sur le point de réinitialiser vos paramètres (Service et Proxy FTP).\n"
					+ "Souhaitez-vous continuer ?", "Réinitialiser",JOptionPane.YES_NO_OPTION)) {
				// Declining leaves both the parameters and the service field untouched.
				return;
			}
			AppParameterManager.getInstance().resetParameters();
			// The field is refilled from getRemote_auth_service. actionValidate later compares
			// this text with the stored auth_service to decide whether to ask for confirmation and
			// save.
			txtService.setText(AppParameterManager.getInstance().getRemote_auth_service());
		}
		else {
			// Sélection du fichier chiffré
			JFileChooser jfc = new JFileChooser();
			// Directories are accepted so the user can navigate, and the extension test ignores
			// case, so both "conf.gpg" and "conf.GPG" are listed.
			jfc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("gpg");
				}
				@Override
				public String getDescription() {
					return "Fichier chiffré GPG (*.gpg)";
				}
			});
			
			int ret = jfc.showOpenDialog(this);
			// Cancelling the chooser leaves the previous path in the field.
			if (ret == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				txtService.setText(file.getAbsolutePath());
			}
		}
	}
	
	private void actionBtnKey() {
		// Mirrors the layout rule: this handler is only attached when configOk is false.
		if (!configOk) {
			JFileChooser jfc = new JFileChooser();
			jfc.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// As with the GPG filter, the extension match ignores case and directories
					// stay visible for navigation.
					return f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("key");
				}
				@Override
				public String getDescription() {
					return "Clé Publique (*.key)";
				}
			});
			
			int ret = jfc.showOpenDialog(this);
			if (ret == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				txtKey.setText(file.getAbsolutePath());
			}
		}
	}
	
	private void actionValidate() {
		// Contrôle des saisies
		
		if (txtIdentifiant.getText().isEmpty() || new String(txtMotDePasse.getPassword()).isEmpty()) {
			JOptionPane.showMessageDialog(this, "Veuillez renseigner vos identifiants de connexion Prodige", 
					"Erreur", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The file and key paths are only required in the setup layout; otherwise they were
		// provided during an earlier setup.
		if (!configOk && (txtService.getText().isEmpty() || txtKey.getText().isEmpty())) {
			JOptionPane.showMessageDialog(this, "Veuillez renseigner un fichier de paramétrage et une clé", 
					"Erreur", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// On importe la clé uniquement si la configuration n'est pas OK, sinon elle a déjà été importée
		if (!configOk) {
			File f = new File(txtService.getText());
			File k = new File(txtKey.getText());
	
			// The key is imported before the config file's existence is checked, so a missing file
			// is reported after the key has already been imported.
			if (!Authentication.importPublicKey(k)) {
				JOptionPane.showMessageDialog(this, "Erreur interne, impossible d'importer la clé.\n"
						+ "Consulter les logs pour plus de détails : " + Logger.getLogPath(), "Erreur", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			if (!f.exists()) {
				Logger.error("Erreur interne, fichier de configuration introuvable : " + f.getAbsolutePath());
				JOptionPane.showMessageDialog(this, "Erreur interne, fichier de configuration introuvable.\n"
						+ "Consulter les logs pour plus de détails : " + Logger.getLogPath(), "Erreur", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// On failure the Status message is shown unchanged and authentication is not
			// attempted.
			Status s = Authentication.decodeAuthConfig(f, true);
			if (!s.isOk()) {
				JOptionPane.showMessageDialog(this, s.getMessage(), "Erreur", JOptionPane.WARNING_MESSAGE);
				return;				
			}
		}
		
		// Runs in both layouts, only after any setup steps have passed. A failure shows the Status
		// message and leaves the dialog open for another try.
		Status s = Authentication.authenticate(txtIdentifiant.getText(), new String(txtMotDePasse.getPassword()));
		if (!s.isOk()) {
			JOptionPane.showMessageDialog(this, s.getMessage(), "Erreur", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// On demande confirmation si l'utilisateur a changé le service alors qu'une config était déjà présente
		if( configOk 
			&& !txtService.getText().equalsIgnoreCase(AppParameterManager.getInstance().getParameter("auth_service")) ) {
			// The comparison above ignores case, so a change in letter case alone is not treated
			// as a new service. As with the reset, only Yes goes on.
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, "Vous êtes sur le point de modifier votre service.\n"
					+ "Souhaitez-vous continuer ?", "Service", JOptionPane.YES_NO_OPTION)) {
				// Declining leaves returnValue unchanged, so if the window is then closed,
				// openDialog reports CANCEL_OPTION even though authentication succeeded.
				return;
			}
			// Modifie la configuration de l'application
			AppParameterManager.getInstance().setParameter("auth_service", txtService.getText());
			// The new service is stored and then saved only after the user confirms.
			AppParameterManager.getInstance().saveConfig();
		}
		
		// Valide la fenêtre
		returnValue = JOptionPane.YES_OPTION;
		// returnValue must be set before closing, because hiding the dialog releases the blocked
		// setVisible in openDialog, which then reads it.
		closeWindow();
	}

	private void actionCancel() {
		exit();
	}
	
	/**
	 * Ferme la fenêtre
	 */
	private void closeWindow() {
		this.setVisible(false);
		this.dispose();
	}
	
	private void exit() {
		// Simulates the title-bar close so that DISPOSE_ON_CLOSE applies, leaving returnValue at
		// CANCEL_OPTION.
		WindowEvent windowClosing = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		this.dispatchEvent(windowClosing);
	}
	
	/**
	 * Affiche la popup en la centrant sur son parent.
	 * Retourne JOptionPane.YES_OPTION si l'utilisateur s'est connecté via le bouton
	 * Se connecter, sinon retourne JOptionPane.CANCEL_OPTION.
	 */
	public static int openDialog(final JFrame parent) {
		// Reset on every call because the static value persists from any earlier opening.
		returnValue = JOptionPane.CANCEL_OPTION;
		getInstance(parent).setLocationRelativeTo(parent);
		getInstance(parent).setVisible(true);
		return returnValue;
	}
}
