package com.quadenex.prodige.majauto.model;

/**
 * Interface permettant de planifier une tâche
 */
public interface TaskScheduler {	
	/**
	 * Installation de la tâche planifiée
	 * @param name : Nom de la tâche planifiée
	 * @param time : Horaire de lancement sous le format hh:mm
	 * @param parameters : Paramètres de lancement de la tâche
	 * @return Le Status de l'exécution de cette méthode
	 */
	public Status installTask(String name, String time, String parameters);
	
	/**
	 * Désinstaller la tâche planifiée
	 * @param taskName : Le nom de la tâche planifiée
	 * @return Le Status de l'exécution de cette méthode
	 */
	public Status uninstallTask(String taskName);

	/**
	 * Vérifie si la tâche est installée
	 * @param taskName Le nom de la tâche
	 * @return true si la tâche est installée, sinon false
	 */
	public boolean isInstalled(String taskName);
	
}
