/*
 * Lets the user choose no FTP proxy, a proxy without credentials or a proxy with credentials, and
 * edit the host, port, login and password for it. The constructor builds a fixed-position form and
 * then calls initialize, which loads the five ftp_proxy settings from the AppParameterManager
 * singleton into the controls. Each radio button's listener enables or clears the fields its mode
 * uses. Valider runs actionValidate, which checks the fields for the chosen mode, writes all five
 * settings back in one setParametersAndSave call and disposes the dialog; closing it with the
 * window button saves nothing.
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

public class PmaProxyFtp extends JDialog {
  
    private static final long serialVersionUID = 2348731553369073099L;
    
    private JPanel contentPane;
    /**
     * The three mode buttons share a ButtonGroup, so clicking one deselects the others, and the
     * four text fields are enabled or cleared to match the mode.
     */
    private JRadioButton rdbtnSansProxyFtp;
    private JRadioButton rdbtnProxyFtpSansAuth;
    private JRadioButton rdbtnProxyFtpAvecAuth;
    private JTextField txtHote;
    private JTextField txtPort;
    private JTextField txtIdentifiant;
    private JPasswordField txtMotDePasse;
    
    /**
     * Create the dialog.
     */
    public PmaProxyFtp(JFrame parent) {
        // Application-modal: while shown, the other windows of the application take no input, and
        // the caller's setVisible(true) returns only once the dialog is disposed.
        super(parent, "Paramétrage du Proxy FTP", Dialog.ModalityType.APPLICATION_MODAL);
        setIconImage(IconFactory.ICON_PRODIGE.getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setBounds(100, 100, 450, 270);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // With no layout manager, every component is placed by its own setBounds pixel values.
        contentPane.setLayout(null);
        
        rdbtnSansProxyFtp = new JRadioButton("Sans Proxy FTP");
        rdbtnSansProxyFtp.setBounds(8, 8, 149, 23);
        contentPane.add(rdbtnSansProxyFtp);
        // The listener uses txtHote and the other fields, which are only assigned further down; it
        // works because it runs on a click, after the constructor has finished. This mode empties
        // and disables all four fields, so a later save writes them blank.
        rdbtnSansProxyFtp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnSansProxyFtp.isSelected()) {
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
        
        rdbtnProxyFtpSansAuth = new JRadioButton("Proxy FTP sans authentification");
        rdbtnProxyFtpSansAuth.setBounds(8, 35, 350, 23);
        contentPane.add(rdbtnProxyFtpSansAuth);
        // Host and port become editable without being cleared, so values typed earlier survive the
        // switch; the credentials are emptied because this mode stores them blank.
        rdbtnProxyFtpSansAuth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnProxyFtpSansAuth.isSelected()) {
                    txtHote.setEnabled(true);
                    txtPort.setEnabled(true);
                    txtIdentifiant.setText("");
                    txtIdentifiant.setEnabled(false);
                    txtMotDePasse.setText("");
                    txtMotDePasse.setEnabled(false);
                }
            }
        });
        
        rdbtnProxyFtpAvecAuth = new JRadioButton("Proxy FTP avec authentification");
        rdbtnProxyFtpAvecAuth.setBounds(8, 62, 350, 23);
        contentPane.add(rdbtnProxyFtpAvecAuth);
        // Enables every field but clears nothing, so credentials loaded or typed earlier stay in
        // place.
        rdbtnProxyFtpAvecAuth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rdbtnProxyFtpAvecAuth.isSelected()) {
                    txtHote.setEnabled(true);
                    txtPort.setEnabled(true);
                    txtIdentifiant.setEnabled(true);
                    txtMotDePasse.setEnabled(true);
                }
            }
        });
        
        ButtonGroup group = new ButtonGroup();
        group.add(rdbtnSansProxyFtp);
        group.add(rdbtnProxyFtpSansAuth);
        group.add(rdbtnProxyFtpAvecAuth);
        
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
        
        // Runs last because it sets the selection, text and enabled state of controls created
        // above.
        initialize();
    }
    
    /**
     * The mode comes from the flag and the credentials: flag off gives no proxy, flag on with
     * blank user and password gives the mode without authentication, flag on with both filled
     * gives the authenticated mode.
     */
    private void initialize() {
        boolean use_proxy = AppParameterManager.getInstance().getParameterAsBoolean("use_ftp_proxy");
        String host = AppParameterManager.getInstance().getParameter("ftp_proxy_host");
        String port = AppParameterManager.getInstance().getParameter("ftp_proxy_port");
        String user = AppParameterManager.getInstance().getParameter("ftp_proxy_user");
        String pass = AppParameterManager.getInstance().getParameter("ftp_proxy_password");
        
        rdbtnSansProxyFtp.setSelected(!use_proxy);
        rdbtnProxyFtpSansAuth.setSelected(use_proxy && user.isEmpty() && pass.isEmpty());
        rdbtnProxyFtpAvecAuth.setSelected(use_proxy && !user.isEmpty() && !pass.isEmpty());
        // setSelected fires no ActionEvent, so the radio listeners do not run here and each
        // enabled state is set explicitly; in no-proxy mode host and port still receive their
        // stored text but stay disabled.
        txtHote.setText(host);
        txtHote.setEnabled(!rdbtnSansProxyFtp.isSelected());
        txtPort.setText(port);
        txtPort.setEnabled(!rdbtnSansProxyFtp.isSelected());
        txtIdentifiant.setText(user);
        txtIdentifiant.setEnabled(rdbtnProxyFtpAvecAuth.isSelected());
        txtMotDePasse.setText(Utility.decode(pass));
        txtMotDePasse.setEnabled(rdbtnProxyFtpAvecAuth.isSelected());
    }
    
    /**
     * Checks run host, port, user, password; the first failure shows a warning and returns with
     * the dialog still open and nothing saved.
     */
    private void actionValidate() {
        String use_proxy = AppParameterManager.getInstance().getBooleanValueAsString(!rdbtnSansProxyFtp.isSelected());
        String host = txtHote.getText();
        String port = txtPort.getText();
        String user = txtIdentifiant.getText();
        String pass = Utility.encode(new String(txtMotDePasse.getPassword()));
        
        if ((rdbtnProxyFtpSansAuth.isSelected() || rdbtnProxyFtpAvecAuth.isSelected()) && host.isEmpty()) {
            JOptionPane.showMessageDialog(this, "L'hôte est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // An empty port passes. A non-empty one must be an int from 1 to 65535: "8080" passes, "0"
        // and "70000" parse but fail the range, "80a" fails the parse; the explicit throw sends
        // range failures to the same catch and message.
        if ((rdbtnProxyFtpSansAuth.isSelected() || rdbtnProxyFtpAvecAuth.isSelected()) && !port.isEmpty()) {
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
        
        if (rdbtnProxyFtpAvecAuth.isSelected() && user.isEmpty()) {
            JOptionPane.showMessageDialog(this, "L'identifiant est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        if (rdbtnProxyFtpAvecAuth.isSelected() && pass.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Le mot de passe est vide", "Erreur", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // All five keys are written in every mode, so choosing no proxy overwrites the stored
        // values with whatever the fields hold.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("use_ftp_proxy", use_proxy);
        map.put("ftp_proxy_host", host);
        map.put("ftp_proxy_port", port);
        map.put("ftp_proxy_user", user);
        map.put("ftp_proxy_password", pass);
        AppParameterManager.getInstance().setParametersAndSave(map);
        
        this.dispose();
    }
}
