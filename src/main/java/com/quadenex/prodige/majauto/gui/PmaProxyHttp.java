/*
 * Lets the user pick no HTTP proxy, a proxy without authentication or one with authentication, and
 * edit its host, port, user and password. Construction lays out the form with absolute
 * coordinates, wires one listener per mode button and finishes with initialize, which fills the
 * controls from the five http_proxy settings held by the AppParameterManager singleton. The
 * listeners keep the fields' enabled state and content in step with the selected mode. The Valider
 * button calls actionValidate, which validates the fields for that mode, saves the five settings
 * together through setParametersAndSave and disposes the dialog; the window's close button
 * discards changes.
 */
package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Utility;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class PmaProxyHttp extends JDialog {
  
    private static final long serialVersionUID = 3789419048827973130L;
    
    private JPanel contentPane;
    /**
     * Grouping these three buttons in a ButtonGroup makes a click on one deselect the other two;
     * the four fields follow the chosen mode.
     */
    private JRadioButton rdbtnSansProxyHttp;
    private JRadioButton rdbtnProxyHttpSansAuth;
    private JRadioButton rdbtnProxyHttpAvecAuth;
    private JTextField txtHote;
    private JTextField txtPort;
    private JTextField txtIdentifiant;
    private JPasswordField txtMotDePasse;
    
    /**
     * Create the dialog.
     */
    public PmaProxyHttp(JFrame parent) {
        // Because the dialog is application-modal, setVisible(true) in the caller blocks until it
        // is disposed, and the application's other windows ignore input meanwhile.
        super(parent, "Paramétrage du Proxy HTTP", Dialog.ModalityType.APPLICATION_MODAL);
        setIconImage(IconFactory.ICON_PRODIGE.getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setBounds(100, 100, 450, 270);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // A null layout means positions come only from the setBounds calls, in pixels.
        contentPane.setLayout(null);
        
        rdbtnSansProxyHttp = new JRadioButton("Sans Proxy HTTP");
        rdbtnSansProxyHttp.setBounds(8, 8, 168, 23);
        contentPane.add(rdbtnSansProxyHttp);
        // Although txtHote and the other fields are assigned later in the constructor, they are
        // set by the time a click triggers this code. Selecting no proxy blanks and disables all
        // four fields, so saving afterwards stores empty values.
        rdbtnSansProxyHttp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnSansProxyHttp.isSelected()) {
                    txtHote.setText("");
                    txtHote.setEnabled(false);
                    txtPort.setText("");
                    txtPort.setEnabled(false);
                    txtIdentifiant.setText("");
                    txtIdentifiant.setEnabled(false);
                    txtMotDePasse.setText("");
                    txtMotDePasse.setEnabled(false);
                }
            }
        });
        
        rdbtnProxyHttpSansAuth = new JRadioButton("Proxy HTTP sans authentification");
        rdbtnProxyHttpSansAuth.setBounds(8, 35, 351, 23);
        contentPane.add(rdbtnProxyHttpSansAuth);
        // Keeps whatever host and port already hold while enabling them, and blanks the disabled
        // credentials since this mode saves them empty.
        rdbtnProxyHttpSansAuth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnProxyHttpSansAuth.isSelected()) {
                    txtHote.setEnabled(true);
                    txtPort.setEnabled(true);
                    txtIdentifiant.setText("");
                    txtIdentifiant.setEnabled(false);
                    txtMotDePasse.setText("");
                    txtMotDePasse.setEnabled(false);
                }
            }
        });
        
        rdbtnProxyHttpAvecAuth = new JRadioButton("Proxy HTTP avec authentification");
        rdbtnProxyHttpAvecAuth.setBounds(8, 62, 351, 23);
        contentPane.add(rdbtnProxyHttpAvecAuth);
        // Nothing is cleared here, so a user and password previously loaded or typed remain.
        rdbtnProxyHttpAvecAuth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnProxyHttpAvecAuth.isSelected()) {
                    txtHote.setEnabled(true);
                    txtPort.setEnabled(true);
                    txtIdentifiant.setEnabled(true);
                    txtMotDePasse.setEnabled(true);
                }
            }
        });
        
        ButtonGroup group = new ButtonGroup();
        group.add(rdbtnSansProxyHttp);
        group.add(rdbtnProxyHttpSansAuth);
        group.add(rdbtnProxyHttpAvecAuth);
        
        JLabel lblHote = new JLabel("Hôte");
        lblHote.setBounds(54, 93, 107, 15);
        contentPane.add(lblHote);
        
        JLabel lblPort = new JLabel("Port");
        lblPort.setBounds(54, 120, 107, 15);
        contentPane.add(lblPort);
        
        JLabel lblIdentifiant = new JLabel("Identifiant");
        lblIdentifiant.setBounds(54, 147, 107, 15);
        contentPane.add(lblIdentifiant);
        
        JLabel lblMotDePasse = new JLabel("Mot de passe");
        lblMotDePasse.setBounds(54, 174, 107, 15);
        contentPane.add(lblMotDePasse);
        
        txtHote = new JTextField();
        txtHote.setBounds(167, 91, 265, 19);
        contentPane.add(txtHote);
        txtHote.setColumns(10);
        
        txtPort = new JTextField();
        txtPort.setBounds(167, 118, 76, 19);
        contentPane.add(txtPort);
        txtPort.setColumns(10);
        
        txtIdentifiant = new JTextField();
        txtIdentifiant.setBounds(167, 145, 265, 19);
        contentPane.add(txtIdentifiant);
        txtIdentifiant.setColumns(10);
        
        txtMotDePasse = new JPasswordField();
        txtMotDePasse.setBounds(167, 172, 265, 19);
        contentPane.add(txtMotDePasse);
        txtMotDePasse.setColumns(10);
        
        JButton btnValider = new JButton("Valider");
        btnValider.setBounds(156, 201, 117, 25);
        contentPane.add(btnValider);
        btnValider.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionValidate();
            }
        });
        
        setLocationRelativeTo(parent);
        
        // Must come after the controls above are built, as it writes their selection, text and
        // enabled state.
        initialize();
    }
    
    /**
     * Maps the stored flag and credentials to a mode: false selects no proxy, true with an empty
     * user and password selects no authentication, true with both non-empty selects
     * authentication.
     */
    private void initialize() {
        boolean use_proxy = AppParameterManager.getInstance().getParameterAsBoolean("use_http_proxy");
        String host = AppParameterManager.getInstance().getParameter("http_proxy_host");
        String port = AppParameterManager.getInstance().getParameter("http_proxy_port");
        String user = AppParameterManager.getInstance().getParameter("http_proxy_user");
        String pass = AppParameterManager.getInstance().getParameter("http_proxy_password");
        
        rdbtnSansProxyHttp.setSelected(!use_proxy);
        rdbtnProxyHttpSansAuth.setSelected(use_proxy && user.isEmpty() && pass.isEmpty());
        rdbtnProxyHttpAvecAuth.setSelected(use_proxy && !user.isEmpty() && !pass.isEmpty());
        // Setting a radio button's selection programmatically fires no ActionEvent, so the
        // listeners stay silent and enabled states are computed here; stored host and port are
        // shown even when the fields are disabled.
        txtHote.setText(host);
        txtHote.setEnabled(!rdbtnSansProxyHttp.isSelected());
        txtPort.setText(port);
        txtPort.setEnabled(!rdbtnSansProxyHttp.isSelected());
        txtIdentifiant.setText(user);
        txtIdentifiant.setEnabled(rdbtnProxyHttpAvecAuth.isSelected());
        // The stored password goes through Utility.decode for display; actionValidate passes it
        // back through Utility.encode before saving.
        txtMotDePasse.setText(Utility.decode(pass));
        txtMotDePasse.setEnabled(rdbtnProxyHttpAvecAuth.isSelected());
    }
    
    /**
     * Validates host, then port, then user, then password; the first failing check warns and
     * returns, keeping the dialog open and saving nothing.
     */
    private void actionValidate() {
        String use_proxy = AppParameterManager.getInstance().getBooleanValueAsString(!rdbtnSansProxyHttp.isSelected());
        String host = txtHote.getText();
        String port = txtPort.getText();
        String user = txtIdentifiant.getText();
        String pass = Utility.encode(new String(txtMotDePasse.getPassword()));
        
        if ((rdbtnProxyHttpSansAuth.isSelected() || rdbtnProxyHttpAvecAuth.isSelected()) && host.isEmpty()) {
            JOptionPane.showMessageDialog(this, "L'hôte est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Leaving the port empty is allowed. Otherwise it must parse to 1..65535: "3128" passes,
        // "0" and "65536" fail the range test, "x1" fails parsing; the thrown
        // NumberFormatException reuses the same catch and message.
        if ((rdbtnProxyHttpSansAuth.isSelected() || rdbtnProxyHttpAvecAuth.isSelected()) && !port.isEmpty()) {
            try {
                int p = Integer.parseInt(port);
                if (p < 1 || p > 65535) {
                    throw new NumberFormatException();
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Le port est invalide", "Erreur", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        
        if (rdbtnProxyHttpAvecAuth.isSelected() && user.isEmpty()) {
            JOptionPane.showMessageDialog(this, "L'identifiant est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        if (rdbtnProxyHttpAvecAuth.isSelected() && pass.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Le mot de passe est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The five keys are saved regardless of mode, so the field contents replace the stored
        // values even when no proxy is chosen.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("use_http_proxy", use_proxy);
        map.put("http_proxy_host", host);
        map.put("http_proxy_port", port);
        map.put("http_proxy_user", user);
        map.put("http_proxy_password", pass);
        AppParameterManager.getInstance().setParametersAndSave(map);
        
        this.dispose();
    }
}
