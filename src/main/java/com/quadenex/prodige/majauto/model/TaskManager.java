package com.quadenex.prodige.majauto.model;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Manager pour toutes les tâches
 */
public class TaskManager {
	/** Propritété singleton */
	private static TaskManager instance;
	
	/** Tâches */
	private Hashtable<Task.TaskType, Task> tasks;
	
	/** Constructeur privé */
	private TaskManager() {	
		// Filled once, in the constructor, so getTask always returns the same instance for a type.
		this.tasks = new Hashtable<Task.TaskType, Task>();
		initialize();
	}
	
	/** 
	 * retourne l'instance unique 
	 * @return TaskManager
	 */
	public static TaskManager getInstance() {
		if (TaskManager.instance == null) {
			TaskManager.instance = new TaskManager();
		}
		return TaskManager.instance;
	}
	
	/**
	 * Initialisation
	 */
	private void initialize() {
		tasks.put(Task.TaskType.EXPORT, new TaskExport());
		tasks.put(Task.TaskType.ARCHIVE, new TaskArchive());
		tasks.put(Task.TaskType.IMPORT, new TaskImport());
	}
	
	/**
	 * Retourne la tâche demandée
	 * @param type Le type de tâche souhaité
	 * @return La tâche souhaitée
	 * @throws Exception
	 */
	public Task getTask(Task.TaskType type) throws Exception {
		Task task = tasks.get(type);
		// Only the three types registered in initialize are found; any other type throws.
		if(task == null)
			throw new Exception("Tâche non trouvée");
		return task;
	}
	
	/**
	 * Exécute la tâche donnée
	 * @param task La tâche à exécuter
	 * @param configuration La configuration de la tâche
	 * @return Le Status de la tâche après son exécution
	 */
	public Status executeTask(Task task, HashMap<String, String> configuration) {
		// A task already running is not started again; WARNING is returned instead.
		if(task.isExecuting())
			return Status.WARNING("La tâche est déjà en cours d'exécution");
		return task.execute(configuration);
	}
}
