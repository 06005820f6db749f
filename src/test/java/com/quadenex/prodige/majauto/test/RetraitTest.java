package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.LayerImport;
import com.quadenex.prodige.majauto.model.LayersListImport;
import com.quadenex.prodige.majauto.model.TaskImport;
import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Liste des retraits et retraits des couches déposées par un autre service
 */
public class RetraitTest {

	private final AppFacade facade = AppFacade.getInstance();
	private final LayersListImport list = LayersListImport.getInstance();
	private File local;

	/**
	 * Dépose sur le serveur, comme le ferait le service, les fichiers d'une couche et son index
	 */
	private static void remote(String folder, String service, String name, String file, String... exts) throws Exception {
		File dir = new File(FtpFixture.root, folder + service);
		dir.mkdirs();
		FtpFixture.createLayer(dir, file, file, exts);
		File ini = new File(dir, service + ".ini");
		java.util.List<String[]> entries = ini.exists() ? Utility.readCSV(ini) : new ArrayList<String[]>();
		entries.add(new String[] {name, file + "." + exts[0], "autre@example.org", "01/02/2020 10:00:00", "h" + file});
		Utility.writeCSV(ini, entries);
	}

	@Before
	public void setUp() throws Exception {
		FtpFixture.start();
		list.removeLayers(new ArrayList<LayerImport>(list.getLayers()));
		local = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "retraits").toFile();
		remote("", "AUTRE", "Couche", "couche", "shp", "dbf", "shx");
		remote("", "AUTRE", "Ignorée", "ignoree", "kml");
		remote("Archives/", "AUTRE", "Ancienne", "123_ancienne", "json");
		remote("", FtpFixture.SERVICE, "Mienne", "mienne", "kml");
		Assert.assertTrue(facade.doUpdateImportList().isOk());
		for (LayerImport layer : list.getLayers())
			layer.setFilepath(local.getAbsolutePath());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		FtpFixture.clearParameters();
	}

	@Test
	public void testUpdateImportList() {
		Assert.assertEquals(3, list.getLayers().size());
		Assert.assertFalse(list.hasLayer("Mienne"));
		Assert.assertEquals("AUTRE", list.getLayer("Couche").getService());
		Assert.assertEquals("ESRI-SHP", list.getLayer("Couche").getFormat());
		Assert.assertTrue(list.getLayer("Couche").getArchivedate().isEmpty());
		Assert.assertEquals("01/02/2020 10:00:00", list.getLayer("Ancienne").getArchivedate());
		Assert.assertFalse(list.getLayer("Ignorée").requiresDownload());
	}

	@Test
	public void testScheduledRetrieval() {
		LayerImport couche = list.getLayer("Couche");
		couche.requiresDownload(true);
		couche.setLocalname("locale.shp");
		list.getLayer("Ancienne").requiresDownload(true);

		facade.executePlanifiedTask("--retrait");
		String[] files = local.list();
		Arrays.sort(files);
		Assert.assertArrayEquals(new String[] {"locale.dbf", "locale.shp", "locale.shx"}, files);
		Assert.assertFalse(couche.getDownloaddate().isEmpty());

		new File(local, "locale.shp").delete();
		facade.executePlanifiedTask("--retrait-archives");
		Assert.assertTrue(new File(local, "123_ancienne.json").exists());
		Assert.assertFalse(new File(local, "locale.shp").exists());
	}

	@Test
	public void testImportChosenLayers() {
		Assert.assertTrue(TaskImport.importLayers(Collections.singletonList(list.getLayer("Ignorée"))).isOk());
		Assert.assertArrayEquals(new String[] {"ignoree.kml"}, local.list());
	}
}
