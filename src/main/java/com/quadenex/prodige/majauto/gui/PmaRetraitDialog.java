/*
 * Shows a modal dialog that lets the user rename a layer's local file and pick the local folder it
 * is saved to, then writes both back into the given LayerImport. openDialog resets the shared
 * result to CANCEL, fills the fields from the layer through initialize, and blocks on
 * setVisible(true) until a button or the window closes it. Only actionValidate changes the layer
 * and sets the result to OK, so cancelling or closing leaves the layer untouched.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.model.LayerImport;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FilenameUtils;

public class PmaRetraitDialog extends JDialog {

	private static final long serialVersionUID = 2348731553369073099L;
	
	/* Instance unique de la boîte de dialogue */
	private static PmaRetraitDialog instance;
		
	private JPanel contentPane;
	private JLabel lblLayer;
	private JTextField txtNomDuFichier;
	private JTextField txtDossierLocal;
	private JButton btnParcourir;

	/**
	 * Layer being edited. initialize sets it before the dialog is shown, so the browse and
	 * validate handlers can read it.
	 */
	private LayerImport layer;
	
	/**
	 * Static result shared by all calls. openDialog sets it to CANCEL before each showing, and
	 * only a successful validation sets it to OK.
	 */
	private static int returnValue;
	
	/**
	 * Constructeur privé, appelé par getInstance()
	 * 
	 * @param parent
	 */
	private PmaRetraitDialog(JFrame parent) {
		// Application modality makes setVisible(true) in openDialog block until the dialog is
		// hidden.
		super(parent, "Renommage et dossier local de retrait", Dialog.ModalityType.APPLICATION_MODAL);
		
		setIconImage(IconFactory.ICON_PRODIGE.getImage());
		
		// Closing from the title bar only hides the dialog and leaves the result at CANCEL.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setBounds(100, 100, 580, 170);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel south = new JPanel();
		contentPane.add(south, BorderLayout.SOUTH);
		
		JPanel center = new JPanel();
		contentPane.add(center, BorderLayout.CENTER);
		center.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("max(55dlu;default)"),},
			new RowSpec[] {
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,}));
		
		JLabel lblCouche = new JLabel("Couche : ");
		center.add(lblCouche, "2, 2, right, default");
		
        lblLayer = new JLabel("");
        lblLayer.setFont(new Font("Dialog", Font.PLAIN, 12));
        center.add(lblLayer, "4, 2");		
		
		JLabel lblNomDuFichier = new JLabel("Nom du fichier : ");
		center.add(lblNomDuFichier, "2, 4, right, default");
		
		txtNomDuFichier = new JTextField();
		center.add(txtNomDuFichier, "4, 4, fill, default");
		txtNomDuFichier.setColumns(10);
		
		JLabel lblDossierLocal = new JLabel("Dossier local : ");
		center.add(lblDossierLocal, "2, 6, right, default");
		
		txtDossierLocal = new JTextField();
		// Not editable, so it only changes through initialize or the folder chooser. The empty
		// check in actionValidate therefore fires only when the layer's path was empty and no
		// folder was chosen.
		txtDossierLocal.setEditable(false);
		center.add(txtDossierLocal, "4, 6, fill, default");
		txtDossierLocal.setColumns(10);
		
		btnParcourir = new JButton("Parcourir...");
		btnParcourir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts in the layer's current folder and accepts folders only.
				JFileChooser jfc = new JFileChooser(new File(layer.getFilepath()));
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int ret = jfc.showOpenDialog(instance);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = jfc.getSelectedFile(); // On recupere le dossier sélectionné
					txtDossierLocal.setText(file.getAbsolutePath());
				}
			}
		});
		
		JButton btnValider = new JButton("Valider");
		south.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionValidate();
			}
		});
		
		JButton btnAnnuler = new JButton("Annuler");
		south.add(btnAnnuler);
		center.add(btnParcourir, "6, 6");
		
		btnAnnuler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		
		setLocationRelativeTo(parent);
	}	
	
	/**
	 * Retourne l'unique instance de cette boite de dialogue
	 * 
	 * @param parent
	 * @return
	 */
	private static PmaRetraitDialog getInstance(JFrame parent) {
		// Built once with the first parent as owner. Later parents are used only to position the
		// dialog.
		if (instance == null)
			instance = new PmaRetraitDialog(parent);
		return instance;
	}	
	
	/**
	 * Initialisation des champs à partir de la couche
	 */
	private void initialize(LayerImport layer) {	
		
		this.layer = layer;
		
		lblLayer.setText(layer.getName() + " - " + layer.getService());
		
		// Shows the local name without its extension. actionValidate searches the file name for
		// this same base name to swap in the new one.
		txtNomDuFichier.setText(FilenameUtils.getBaseName(layer.getLocalname()));
		txtDossierLocal.setText(layer.getFilepath());
	}
	
	// Actions associées aux boutons

	private void actionValidate() {
		
		if (txtDossierLocal.getText().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Veuillez choisir un dossier local de retrait", "Erreur", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String newName = layer.getFilename();
		
		// Swaps the first occurrence of the old base name in the file name for the typed text.
		// With file name "roads.shp", local name "roads.shp" and typed "routes", the result is
		// "routes.shp". Quoting makes dots and "$" act literally, and if the base name is absent
		// the file name stays unchanged.
		if (!txtNomDuFichier.getText().isEmpty())
			newName = layer.getFilename().replaceFirst(Pattern.quote(FilenameUtils.getBaseName(layer.getLocalname())), Matcher.quoteReplacement(txtNomDuFichier.getText()));
		
		// The new local name is derived from getFilename, not from the previous local name.
		layer.setLocalname(newName);
		layer.setFilepath(txtDossierLocal.getText());	
		
		returnValue = JOptionPane.OK_OPTION;	
		
		closeWindow();
	}

	private void actionCancel() {	
		closeWindow();
	}
	
	/**
	 * Fermeture de la fenêtre
	 */
	private void closeWindow() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * Ouverture de la boîte de dialogue. Les paramètres doivent être soumis lors de chaque appel
	 * 
	 * @param parent
	 * @param layer
	 * @return
	 */
	public static int openDialog(JFrame parent, LayerImport layer) {
		
		// Reset first so that a cancel or a title-bar close returns CANCEL.
		returnValue = JOptionPane.CANCEL_OPTION;
		
		getInstance(parent).setLocationRelativeTo(parent);
		
		// Initialisations
		getInstance(parent).initialize(layer);
		
		getInstance(parent).setVisible(true);
		
		// Read only after the modal dialog has closed, so it holds the outcome of this showing.
		return returnValue;
	}

}
