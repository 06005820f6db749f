package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Task;
import com.quadenex.prodige.majauto.model.TaskArchive;
import com.quadenex.prodige.majauto.model.TaskExport;
import com.quadenex.prodige.majauto.model.TaskImport;
import com.quadenex.prodige.majauto.model.TaskManager;
import com.quadenex.prodige.majauto.model.Status;
import com.quadenex.prodige.majauto.model.Utility;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.exec.OS;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tâches planifiées dans la crontab de l'utilisateur, remise ensuite dans son état d'origine
 */
public class TaskSchedulerTest {

	private static final AppFacade facade = AppFacade.getInstance();
	private static String savedCrontab;

	private static String crontab() throws Exception {
		Process p = new ProcessBuilder("crontab", "-l").start();
		String out = IOUtils.toString(p.getInputStream(), "UTF-8");
		return p.waitFor() == 0 ? out : null;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		savedCrontab = crontab();
		AppParameterManager params = AppParameterManager.getInstance();
		params.setParameter("time_export_task", "22:15:00");
		params.setParameter("time_archive_task", "04:30:00");
		params.setParameter("time_import_task", "00:45:00");
		params.setParameter("time_import_archive_task", "01:10:00");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		FtpFixture.clearParameters();
		if (savedCrontab == null) {
			new ProcessBuilder("crontab", "-r").start().waitFor();
		} else {
			File saved = File.createTempFile("crontab", ".txt");
			FileUtils.writeStringToFile(saved, savedCrontab, "UTF-8");
			new ProcessBuilder("crontab", saved.getAbsolutePath()).start().waitFor();
			saved.delete();
		}
	}

	@Test
	public void testExportTask() throws Exception {
		Assert.assertTrue(facade.doInstallExportTask().isOk());
		String tab = crontab();
		Assert.assertTrue(tab, tab.contains("15 22 * * * "));
		Assert.assertTrue(tab, tab.contains("prodige_majauto_v2.jar " + TaskExport.TASK_OPTION_EXPORT + " # " + TaskExport.TASK_NAME_EXPORT));
		Assert.assertTrue(tab, tab.contains("30 04 * * * "));
		Assert.assertTrue(tab, tab.contains(TaskArchive.TASK_OPTION_ARCHIVE + " # " + TaskArchive.TASK_NAME_ARCHIVE));
		Assert.assertTrue(Task.isInstalled(TaskExport.TASK_NAME_EXPORT));

		Assert.assertTrue(facade.doUninstallExportTask().isOk());
		Assert.assertFalse(crontab().contains("PRODIGEV2"));
		Assert.assertFalse(Task.isInstalled(TaskExport.TASK_NAME_EXPORT));
	}

	@Test
	public void testImportTasks() throws Exception {
		// seule la tâche des archives : la tâche de retrait n'est pas vue installée
		Assert.assertTrue(facade.doInstallImportArchivesTask().isOk());
		Assert.assertTrue(Task.isInstalled(TaskImport.TASK_NAME_IMPORT_ARCHIVES));
		Assert.assertFalse(Task.isInstalled(TaskImport.TASK_NAME_IMPORT));

		Assert.assertTrue(facade.doInstallImportTask().isOk());
		String tab = crontab();
		Assert.assertTrue(tab, tab.contains("45 00 * * * "));
		Assert.assertTrue(tab, tab.contains(" --retrait # " + TaskImport.TASK_NAME_IMPORT + "\n"));
		Assert.assertTrue(tab, tab.contains("10 01 * * * "));
		Assert.assertTrue(tab, tab.contains(" --retrait-archives # " + TaskImport.TASK_NAME_IMPORT_ARCHIVES));
		Assert.assertTrue(Task.isInstalled(TaskImport.TASK_NAME_IMPORT));

		// désinstaller le retrait laisse le retrait des archives
		Assert.assertTrue(facade.doUninstallImportTask().isOk());
		Assert.assertFalse(Task.isInstalled(TaskImport.TASK_NAME_IMPORT));
		Assert.assertTrue(Task.isInstalled(TaskImport.TASK_NAME_IMPORT_ARCHIVES));
		Assert.assertTrue(facade.doUninstallImportArchivesTask().isOk());
		Assert.assertFalse(Task.isInstalled(TaskImport.TASK_NAME_IMPORT_ARCHIVES));
	}

	/**
	 * Lancé depuis son jar, le programme planifie ce jar, quel que soit le dossier courant
	 */
	@Test
	public void testLauncherFromJar() throws Exception {
		File classes = new File(Utility.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File jar = new File(Files.createTempDirectory(classes.getParentFile().toPath(), "installation").toFile(), "prodige_majauto_v2.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File f : FileUtils.listFiles(classes, null, true)) {
				out.putNextEntry(new JarEntry(classes.toURI().relativize(f.toURI()).getPath()));
				FileUtils.copyFile(f, out);
			}
		}
		List<URL> urls = new ArrayList<URL>();
		urls.add(jar.toURI().toURL());
		for (Class<?> c : new Class<?>[] {FileUtils.class, OS.class, org.apache.log4j.Logger.class, CSVReader.class})
			urls.add(c.getProtectionDomain().getCodeSource().getLocation());
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
			String launcher = (String) loader.loadClass(Utility.class.getName()).getMethod("getLauncher").invoke(null);
			Assert.assertTrue(launcher, launcher.endsWith(" -jar " + jar.getCanonicalPath()));
		}
	}

	@Test
	public void testImportTaskWithoutMode() throws Exception {
		Status s = TaskManager.getInstance().getTask(Task.TaskType.IMPORT).install(null);
		Assert.assertEquals(Status.STATUS_ERROR, s.getCode());
		Assert.assertFalse(Task.isInstalled(TaskImport.TASK_NAME_IMPORT));
	}
}
