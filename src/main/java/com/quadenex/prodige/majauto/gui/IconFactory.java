package com.quadenex.prodige.majauto.gui;

import javax.swing.ImageIcon;

/**
 * Icônes de l'application, chargées une fois depuis les ressources
 */
public class IconFactory {

	/* Icône des fenêtres (image vierge en attendant le logo) */
	public static final ImageIcon ICON_PRODIGE = PmaUtility.createImageIcon("/resources/prodige.png", "Prodige");

}
