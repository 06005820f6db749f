package com.quadenex.prodige.majauto.gui;

import com.quadenex.prodige.majauto.Logger;
import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.LayerFormat;
import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.filechooser.FileFilter;

/**
 * Classe utilitaire d'usage général pour la partie GUI
 */
public class PmaUtility {
	
	/**
	 * Construction d'une ImageIcon à partir d'une ressource chargée via la classe
	 * 
	 * @param path
	 * @param description
	 * @return
	 */
	public static ImageIcon createImageIcon(String path, String description) {

		// The path is resolved against this class's package unless it starts with "/". Callers
		// must handle the null returned when the resource is missing.
		final URL imgURL = PmaUtility.class.getResource(path);
		if (imgURL != null)
			return new ImageIcon(imgURL, description);

		Logger.warn("Erreur de chargement de l'icône " + path);
		return null;
	}
	
	/* Ensemble mutualisé des filtres pour la sélection de fichiers */
	private static List<FileFilter> fileFilters;
	
	/**
	 * Retourne la liste des filtres destinés à être appliqués aux JFileChoosers : 
	 * tous les formats autorisés et un filtre par format autorisé
	 * @return
	 */
	public static List<FileFilter> getProdigeFileFilters() {
		
		if (fileFilters != null)
			return fileFilters;
		
		List<FileFilter> fileFilters = new ArrayList<>();
		
		// Filtre "Tous les formats PRODIGE" 
		fileFilters.add(new FileFilter() { 
			public String getDescription() { return "Tous les formats PRODIGE"; } 
			public boolean accept(File f) { 
				// Directories always pass so the user can navigate into folders.
				if (f.isDirectory()) return true; 
				return AppFacade.getInstance().getLayerFormatsManager()
								 .isSupportedLayerFormatExtension(Utility.getExtension(f)); 
			} 
		});
		
		// Un filtre par format supporté
		for (final LayerFormat lf : AppFacade.getInstance().getLayerFormatsManager().getLayerFormats()) {			
			fileFilters.add(new FileFilter() { 
				public String getDescription() { return lf.toString(); } 
				public boolean accept(File f) { 
					if (f.isDirectory()) return true; 
					// Matches by a case-insensitive suffix of the extension, so "SHP" and "shp"
					// both pass.
					return Utility.getExtension(f).toLowerCase().endsWith(lf.getExtension().toLowerCase()); 
				} 
			});
		}
		 
		return fileFilters;
	}

}
