/*
 * Asks the user for a time of day in a modal dialog and stores it as an application parameter.
 * openDialog resets the shared result to CANCEL, passes the label text, optional time bounds and
 * parameter key to initialize, and blocks while the dialog is shown. actionValidate commits the
 * masked text, normalises it to HH:mm:ss and checks it against the bounds. On success it saves the
 * value and returns OK; on any failure it shows a warning and reloads the stored value.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.MaskFormatter;

public class PmaTaskTime extends JDialog {

	private static final long serialVersionUID = 2348731553369073099L;
	
	/* Instance unique de la boîte de dialogue */
	private static PmaTaskTime instance;
		
	private JPanel contentPane;
	private JLabel lblInfo;
	private JFormattedTextField txtHour;
	
	/**
	 * Bounds are "HH:mm:ss" strings, and the range is checked only when both are non-null.
	 * property is the key used to read and write the value in AppParameterManager.
	 */
	private String minFormat, maxFormat, property;
	
	/**
	 * Shared static result: openDialog resets it to CANCEL, and only a fully valid entry sets it
	 * to OK.
	 */
	private static int returnValue;
	
	/**
	 * Constructeur privé, appelé par getInstance()
	 * 
	 * @param parent
	 */
	private PmaTaskTime(JFrame parent) {
		super(parent, "Planification", Dialog.ModalityType.APPLICATION_MODAL);
		
		setIconImage(IconFactory.ICON_PRODIGE.getImage());
		
		// Closing from the title bar disposes the dialog without touching the result, so
		// openDialog returns CANCEL.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 430, 140);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel south = new JPanel();
		contentPane.add(south, BorderLayout.SOUTH);
		
		JButton btnValider = new JButton("Valider");
		south.add(btnValider);
		btnValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionValidate();
			}
		});
		
		JPanel north = new JPanel();
		FlowLayout flowLayout = (FlowLayout) north.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		contentPane.add(north, BorderLayout.NORTH);
		
		lblInfo = new JLabel("lbl");
		lblInfo.setBackground(Color.LIGHT_GRAY);
		lblInfo.setHorizontalAlignment(SwingConstants.LEFT);
		north.add(lblInfo);
		
		JPanel center = new JPanel();
		contentPane.add(center, BorderLayout.CENTER);
		center.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),},
			new RowSpec[] {
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,}));
		
		JLabel lblHeure = new JLabel("Heure : ");
		center.add(lblHeure, "4, 2, right, default");
		
		// The mask accepts digits only, two per part, separated by fixed colons.
		txtHour = new JFormattedTextField(createFormatter("##:##:##"));
		// PERSIST keeps text the formatter rejects when focus leaves, so actionValidate's
		// commitEdit sees it and reports the error.
		txtHour.setFocusLostBehavior(JFormattedTextField.PERSIST);
		txtHour.setColumns(6);
		center.add(txtHour, "6, 2, fill, default");
		
		JLabel lblFormat = new JLabel("(format HH:mm:ss)");
		lblFormat.setBackground(Color.LIGHT_GRAY);
		center.add(lblFormat, "8, 2");		
		
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Returns null after logging if the mask string cannot be parsed.
	 */
	protected MaskFormatter createFormatter(String s) {
		MaskFormatter formatter = null;
		try {
			formatter = new MaskFormatter(s);
		} catch (ParseException e){
			Logger.warn("Format de masque incorrect");
			Logger.debug("Format de masque incorrect : " + e.getMessage());
		}
		return formatter; 
	}	
	
	/**
	 * Retourne l'unique instance de cette boite de dialogue
	 * 
	 * @param parent
	 * @return
	 */
	private static PmaTaskTime getInstance(JFrame parent) {
		if (instance == null)
			instance = new PmaTaskTime(parent);
		return instance;
	}	
	
	/**
	 * Initialisation des champs à partir des paramètres fournis
	 */
	private void initialize(String info, String minFormat, String maxFormat, String property) {
		
		this.minFormat = minFormat;
		this.maxFormat = maxFormat;
		this.property = property;
		
		lblInfo.setText(info);
		
		// Prefills the field with the value stored under the property key, so reopening shows the
		// last saved time.
		txtHour.setValue(AppParameterManager.getInstance().getParameter(this.property));
	}
	
	// Actions associées aux boutons

	private void actionValidate() {
		
		// A ParseException from commitEdit on an incomplete mask, or from parsing, lands in the
		// outer catch below.
		try {		
			// Récupère la valeur du formateur
			txtHour.commitEdit();
			
			// Normalise la saisie au format HH:mm:ss
			Date d = new SimpleDateFormat("HH:mm:ss").parse((String) txtHour.getValue());
			// SimpleDateFormat is lenient by default, so out-of-range parts roll over. For
			// example, "09:75:00" parses to 10:15 and is written back as "10:15:00".
			txtHour.setValue(new SimpleDateFormat("HH:mm:ss").format(d));
			// Commits the normalised text so getValue returns it when the parameter is saved.
			txtHour.commitEdit();
	
			if (minFormat != null && maxFormat != null) {
				try {
					// Vérifie que l'heure est dans la plage autorisée
					Date dmin = new SimpleDateFormat("HH:mm:ss").parse(minFormat);
					Date dmax = new SimpleDateFormat("HH:mm:ss").parse(maxFormat);
					// The comparisons are strict, so both bounds are accepted. With the range
					// 06:00:00 to 22:00:00, "22:00:00" passes and "22:00:01" is rejected.
					if (d.before(dmin) || d.after(dmax)) {
						JOptionPane.showMessageDialog(this, "Veuillez indiquer une heure dans la plage " + minFormat + " - " + maxFormat, "Erreur", JOptionPane.WARNING_MESSAGE);
						// Retablit la dernière saisie correcte 
						txtHour.setValue(AppParameterManager.getInstance().getParameter(this.property));
						// Returns without saving, so the dialog stays open with the stored value
						// restored.
						return;
					}
				} catch (Exception e1) {
					// Reached when a bound string cannot be parsed as HH:mm:ss.
					Logger.debug(e1.getMessage());
					JOptionPane.showMessageDialog(this, "Format d'heure incorrect", "Erreur", JOptionPane.WARNING_MESSAGE);
					// Retablit la valeur
					txtHour.setValue(AppParameterManager.getInstance().getParameter(this.property));
					return;					
				}
			}			
			// Conserve la valeur 
			AppParameterManager.getInstance().setParameter(property, (String) txtHour.getValue());
			
		} catch (Exception e1) {
			// Covers incomplete mask input and parse failures. The field is reset to the stored
			// value and the dialog stays open.
			JOptionPane.showMessageDialog(this, "Format d'heure incorrect", "Erreur", JOptionPane.WARNING_MESSAGE);
			// Retablit une valeur valide
			txtHour.setValue(AppParameterManager.getInstance().getParameter(this.property));
			return;			
		}
		
		// Set only after the parameter has been saved.
		returnValue = JOptionPane.OK_OPTION;	
		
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
	 * @param info
	 * @param minFormat
	 * @param maxFormat
	 * @param property
	 * @return
	 */
	public static int openDialog(JFrame parent, String info, String minFormat, String maxFormat, String property) {
		
		returnValue = JOptionPane.CANCEL_OPTION;
		
		getInstance(parent).setLocationRelativeTo(parent);
		// Initialisations
		getInstance(parent).initialize(info, minFormat, maxFormat, property);
		
		// Blocks until actionValidate closes the dialog or the user closes the window.
		getInstance(parent).setVisible(true);
		
		return returnValue;		
	}	
	
}
