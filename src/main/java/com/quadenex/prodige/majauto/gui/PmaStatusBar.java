package com.quadenex.prodige.majauto.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Barre de status
 * 
 * La barre de statut principale affiche un message temporaire (durée : DISPLAY_MESSAGE_DURATION
 * secondes) sur la partie gauche ainsi qu'un message plus persistent et une barre de progression 
 * sur la partie droite
 */

public class PmaStatusBar extends JPanel {

	private static final long serialVersionUID = 6760595252525392390L;

	/* Durée d'affichage du message dans la barre de status, en secondes */
	private final int DISPLAY_MESSAGE_DURATION = 10; 
	
	private JLabel lblStatusBar;
	private JLabel lblProgressBar;
	private JProgressBar progressBar;	
	
	/* efface le message ; relancé à chaque nouveau message */
	private Timer timer;
	
	/* un message de travail est en cours (bloquant pour les autres) */
	private boolean inProgress = false;
	
	public PmaStatusBar() {
		initialize();
	}
	
	private void initialize() {	
		
		setForeground(Color.DARK_GRAY);
		setBackground(UIManager.getColor("MenuBar.borderColor"));
		setLayout(new BorderLayout(0, 0));
	
		setBorder(new EmptyBorder(0, 5, 0, 5));
		
		// A single space keeps the label's height when no message is shown.
		lblStatusBar = new JLabel(" ");
		add(lblStatusBar, BorderLayout.BEFORE_LINE_BEGINS);
		
		JPanel progressPanel = new JPanel();
		progressPanel.setBackground(UIManager.getColor("MenuBar.borderColor"));
		progressPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		add(progressPanel, BorderLayout.AFTER_LINE_ENDS);
		
		lblProgressBar = new JLabel(" ");
		progressPanel.add(lblProgressBar);
		
		// The range is 0 to 100, starting at 0, and the bar stays hidden until a task starts.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setVisible(false);
		progressPanel.add(progressBar);
	}	
	
	/**
	 * Affiche un message temporaire dans la barre de statut. Le message disparaît 
	 * au bout du délai spécifié 
	 * 
	 * @param message
	 */
	public void displayMessage(String message) {
		lblStatusBar.setText(message);
		
		// Clears the message after DISPLAY_MESSAGE_DURATION * 1000 ms, i.e. 10 000 ms for 10
		// seconds, on the Swing event thread. A newer message restarts the delay.
		if (timer == null) {
			timer = new Timer(DISPLAY_MESSAGE_DURATION * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					lblStatusBar.setText(" ");
				}
			});
			timer.setRepeats(false);
		}
		timer.restart();
		
	}	
	
	/**
	 * Démarre un travail de durée indéfinie
	 * @param message
	 */
	public void startWait(String message) {
		
		// Only one task runs at a time. While one is running, later start calls are ignored, not
		// queued.
		if (inProgress)
			return;
		
		inProgress = true;
		
		// message must not be null. An empty one is shown as a space to keep the height.
		lblProgressBar.setText(message.isEmpty() ? " " : message);
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
	}
	
	/**
	 * Arrête un travail de durée indéfinie
	 */
	public void stopWait() {
		// Releases the busy flag no matter who started the task, same as terminateProgress.
		terminateProgress();
	}	
	
	/**
	 * Démarre un travail de durée estimée
	 * (avec possibilité de mettre à jour la progression)
	 * 
	 * @param message
	 * @param min : valeur minimum
	 * @param max : valeur maximum
	 */
	public void startProgress(String message, int min, int max) {
		
		if (inProgress)
			return;
		
		inProgress = true;
		
		lblProgressBar.setText(message.isEmpty() ? " " : message);
		
		progressBar.setIndeterminate(false);
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
		progressBar.setVisible(true);
	}

	/**
	 * Met à jour la valeur de progression
	 * 
	 * @param value
	 */
	public void updateProgress(int value) {
		// Not tied to inProgress. The bar's model keeps the value within the min and max set by
		// startProgress.
		progressBar.setValue(value);
	}
	
	/**
	 * Termine un travail de durée estimée
	 */
	public void terminateProgress() {
		lblProgressBar.setText(" ");
		progressBar.setVisible(false);
		inProgress = false;
	}
	
}
