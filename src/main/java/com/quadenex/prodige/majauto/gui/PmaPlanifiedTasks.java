/*
 * Lets the user edit the account name and password used for installing scheduled tasks. Each
 * caller builds a new instance, since there is no singleton here. Once the form is built,
 * initialize fills both fields from the ptask_user and ptask_password parameters. The stored
 * password goes through Utility.decode before it is displayed. Valider re-encodes the password
 * with Utility.encode, saves both values in a single setParametersAndSave call and disposes the
 * dialog. There is no cancel button: closing the window disposes it without saving any edits.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Utility;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class PmaPlanifiedTasks extends JDialog {
	private static final long serialVersionUID = 7367471676570169605L;
	private JPanel contentPane;
	private JTextField txtCompte;
	private JPasswordField txtMotDePasse;

	public PmaPlanifiedTasks(JFrame parent) {
		super(parent, "Paramétrage des tâches planifiées", Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(IconFactory.ICON_PRODIGE.getImage());

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 420, 180);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel north = new JPanel();
		contentPane.add(north, BorderLayout.NORTH);
		// One gap column, then a growing text column. Labels go in rows 2 and 4, with gap rows
		// between them. Constraint strings read column, row, horizontal alignment, vertical
		// alignment.
		north.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("329px:grow"),},
			new RowSpec[] {
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("15px"),
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("15px"),
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,}));
		
		JLabel lblInfo = new JLabel("Compte utilisateur à utiliser pour l'installation des tâches");
		north.add(lblInfo, "2, 2, left, top");

		JLabel lblInfo2 = new JLabel("planifiées (Windows uniquement)");
		north.add(lblInfo2, "2, 4, left, top");

		JPanel south = new JPanel();
		contentPane.add(south, BorderLayout.SOUTH);
		
		JButton btnValider = new JButton("Valider");
		south.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionValidate();
			}
		});
		
		JPanel center = new JPanel();
		contentPane.add(center, BorderLayout.CENTER);
		// Columns are a 25px indent, a 132px label column, a gap and a preferred-width field
		// column. The fields sit in column 4, rows 2 and 4, beside their labels.
		center.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("25px"),
				ColumnSpec.decode("132px"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.PREF_COLSPEC,},
			new RowSpec[] {
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("19px"),
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("19px"),}));
		
		JLabel lblCompte = new JLabel("Compte utilisateur");
		center.add(lblCompte, "2, 2, left, center");
		
		txtCompte = new JTextField();
		center.add(txtCompte, "4, 2, left, top");
		txtCompte.setColumns(20);
		
		lblCompte.setLabelFor(txtCompte);
		
		JLabel lblMotDePasse = new JLabel("Mot de passe");
		center.add(lblMotDePasse, "2, 4, left, center");
		
		txtMotDePasse = new JPasswordField();
		center.add(txtMotDePasse, "4, 4, right, top");
		txtMotDePasse.setColumns(20);

		lblMotDePasse.setLabelFor(txtMotDePasse);

		setLocationRelativeTo(parent);
		
		// Called last because it writes into txtCompte and txtMotDePasse, which must already
		// exist.
		initialize();
	}
	
	private void initialize() {
		String user = AppParameterManager.getInstance().getParameter("ptask_user");
		String pass = AppParameterManager.getInstance().getParameter("ptask_password");

		txtCompte.setText(user);
		// The store keeps the password in encoded form. It is decoded here for display and
		// re-encoded by actionValidate, so values written and read through this dialog round-trip.
		txtMotDePasse.setText(Utility.decode(pass));
	}
	
	private void actionValidate() {
		// Both keys go into one map so that setParametersAndSave writes them together.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ptask_user", txtCompte.getText());
		map.put("ptask_password", Utility.encode(new String(txtMotDePasse.getPassword())));
		
		AppParameterManager.getInstance().setParametersAndSave(map);
		
		// Détruit la fenêtre
		this.dispose();
	}
}
