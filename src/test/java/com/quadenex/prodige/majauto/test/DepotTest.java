package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppFacade;
import com.quadenex.prodige.majauto.model.LayerExport;
import com.quadenex.prodige.majauto.model.LayersListExport;
import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Liste des dépôts, dépôt, archivage et suppressions sur le serveur, appelés comme PmaMain et
 * les tâches planifiées les appellent
 */
public class DepotTest {

	private final AppFacade facade = AppFacade.getInstance();
	private final LayersListExport list = LayersListExport.getInstance();
	private File dir;
	private File live;
	private File archives;

	@Before
	public void setUp() throws Exception {
		FtpFixture.start();
		list.removeLayers(new ArrayList<LayerExport>(list.getLayers()));
		dir = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "couches").toFile();
		live = new File(FtpFixture.root, FtpFixture.SERVICE);
		archives = new File(FtpFixture.root, "Archives/" + FtpFixture.SERVICE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		FtpFixture.clearParameters();
	}

	private void deposit(String name, String base) throws Exception {
		File shp = FtpFixture.createLayer(dir, base, base, "shp", "dbf", "shx");
		Assert.assertTrue(facade.addOrReplaceLayerInExportList(name, shp).isOk());
		facade.executePlanifiedTask("--depot");
	}

	private List<String[]> index(File folder) {
		return Utility.readCSV(new File(folder, FtpFixture.SERVICE + ".ini"));
	}

	private String[] archived(final String base) {
		return archives.list((d, n) -> n.matches("\\d+_" + base + "\\..*"));
	}

	@Test
	public void testDeposit() throws Exception {
		// une autre couche du dossier, dont le nom commence par celui de la couche
		FtpFixture.createLayer(dir, "routes_2", "autre", "shp", "dbf", "shx");
		deposit("Routes", "routes");
		for (String ext : new String[] {"shp", "dbf", "shx"})
			Assert.assertTrue(new File(live, "routes." + ext).exists());
		Assert.assertFalse(new File(live, "routes_2.dbf").exists());
		Assert.assertEquals("Routes", index(live).get(0)[0]);
		Assert.assertEquals("routes.shp", index(live).get(0)[1]);

		// inchangée : la couche n'est pas renvoyée
		FileUtils.writeStringToFile(new File(live, "routes.dbf"), "serveur", "UTF-8");
		facade.executePlanifiedTask("--depot");
		Assert.assertEquals("serveur", FileUtils.readFileToString(new File(live, "routes.dbf"), "UTF-8"));

		// modifiée : la version précédente part dans les archives
		FileUtils.writeStringToFile(new File(dir, "routes.shp"), "nouvelle version", "UTF-8");
		facade.executePlanifiedTask("--depot");
		Assert.assertEquals(3, archived("routes").length);
		Assert.assertEquals("nouvelle version", FileUtils.readFileToString(new File(live, "routes.shp"), "UTF-8"));
		Assert.assertEquals(1, index(archives).size());
	}

	@Test
	public void testHashClosesFiles() throws Exception {
		deposit("Routes", "routes");
		LayerExport layer = list.getLayer("Routes");
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			layer.generateHash(layer.getAllFiles());
		Assert.assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void testArchive() throws Exception {
		deposit("Routes", "routes");
		facade.executePlanifiedTask("--archive");
		Assert.assertEquals(3, archived("routes").length);
		Assert.assertArrayEquals(new String[] {FtpFixture.SERVICE + ".ini"}, live.list());
		Assert.assertTrue(index(live).isEmpty());
		LayerExport layer = list.getLayer("Routes");
		Assert.assertFalse(layer.getExportdate().isEmpty());

		Assert.assertTrue(facade.doArchive(true).isOk());
		Assert.assertTrue(layer.getExportdate().isEmpty());
		Assert.assertTrue(layer.getHash().isEmpty());
	}

	@Test
	public void testUnknownOptionRunsNothing() {
		facade.executePlanifiedTask("--depots");
		Assert.assertEquals(0, FtpFixture.root.list().length);
	}

	@Test
	public void testAddOrReplace() throws Exception {
		File a = FtpFixture.createLayer(dir, "a", "a", "shp", "dbf", "shx");
		File b = FtpFixture.createLayer(dir, "b", "b", "tab", "dat", "id", "map");
		Assert.assertTrue(facade.addOrReplaceLayerInExportList("Couche", a).isOk());
		Assert.assertTrue(facade.addOrReplaceLayerInExportList("couche", b).isOk());
		Assert.assertEquals(1, list.getLayers().size());
		Assert.assertEquals("b.tab", list.getLayer("Couche").getFilename());
		Assert.assertEquals("MAPINFO-TAB", list.getLayer("Couche").getFormat());
	}

	@Test
	public void testAddErrors() throws Exception {
		File incomplete = FtpFixture.createLayer(dir, "c", "c", "shp", "dbf");
		File unknown = FtpFixture.createLayer(dir, "d", "d", "txt");
		Assert.assertTrue(facade.addOrReplaceLayerInExportList("C", incomplete).getMessage().contains("c.shx"));
		Assert.assertTrue(facade.addOrReplaceLayerInExportList("D", unknown).getMessage().contains("non supporté"));
		Assert.assertTrue(facade.addOrReplaceLayerInExportList("E", new File(dir, "e.kml")).getMessage().contains("n'existe pas"));
		Assert.assertTrue(list.getLayers().isEmpty());
	}

	@Test
	public void testRemoveAndArchiveChosenLayers() throws Exception {
		deposit("A", "a");
		deposit("B", "b");
		LayerExport a = list.getLayer("A");
		LayerExport b = list.getLayer("B");

		Assert.assertTrue(facade.archiveLayers(list, Arrays.asList(a)).isOk());
		Assert.assertEquals(3, archived("a").length);
		Assert.assertFalse(new File(live, "a.shp").exists());
		Assert.assertEquals("B", index(live).get(0)[0]);
		Assert.assertEquals(1, index(live).size());

		Assert.assertTrue(facade.removeRemoteLayers(list, Arrays.asList(b)).isOk());
		Assert.assertFalse(new File(live, "b.shp").exists());
		Assert.assertTrue(index(live).isEmpty());
		Assert.assertTrue(b.getExportdate().isEmpty());

		Assert.assertTrue(facade.removeRemoteArchivedLayers(list, Arrays.asList(a)).isOk());
		Assert.assertEquals(0, archived("a").length);
		Assert.assertTrue(index(archives).isEmpty());
	}
}
