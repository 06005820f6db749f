/*
 * Checks task helpers against a local FTP fixture: merging and cleaning CSV index entries,
 * archiving with at most two archives kept per layer, parsing download flags, and the ranges of
 * generated start times. Before each test the fixture is started, a connection is taken from
 * FTPManager, and the service's live and archive folders are created under the fixture root. Index
 * entries are five-string arrays holding name, file, mail, date and hash.
 */
package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.ftp.FTPUtil;
import com.quadenex.prodige.majauto.test.FtpFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Règles sur lesquelles reposent les tâches : index CSV, nombre d'archives, valeurs de retrait,
 * heures des tâches planifiées
 */
public class TaskRulesTest {

	private static final String SVC = FtpFixture.SERVICE;
	private FTPUtil ftp;
	private File live;
	private File archives;

	@Before
	public void setUp() throws Exception {
		FtpFixture.start();
		ftp = FTPManager.getConnection();
		live = new File(FtpFixture.root, SVC);
		archives = new File(FtpFixture.root, "Archives/" + SVC);
		live.mkdirs();
		archives.mkdirs();
	}

	/**
	 * Runs once after all tests, while the fixture and folders are set up again before each test.
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		FtpFixture.clearParameters();
	}

	private static String[] entry(String name, String file, String date, String hash) {
		// Index 3 holds the date and index 4 the hash, which the archive assertions read. The mail
		// at index 2 is the same in every entry.
		return new String[] {name, file, "x@example.org", date, hash};
	}

	@Test
	public void testAddNewEntries() {
		String[] a1 = entry("A", "a.shp", "", "1");
		String[] b1 = entry("B", "b.shp", "", "1");
		String[] a2 = entry("A", "a.shp", "", "2");
		// The older A entry is dropped and the new one appended at the end: [a1, b1] plus [a2]
		// gives [b1, a2]. Arrays compare by reference in equals, so the very same array instances
		// must be returned.
		List<String[]> result = Task.addNewEntries(new ArrayList<String[]>(Arrays.asList(a1, b1)), Arrays.<String[]>asList(a2));
		Assert.assertEquals(Arrays.asList(b1, a2), result);
	}

	@Test
	public void testCleanCSVEntries() throws Exception {
		FtpFixture.createLayer(live, "a", "a", "shp");
		String[] a = entry("A", "a.shp", "", "1");
		List<String[]> entries = new ArrayList<String[]>(Arrays.asList(a, entry("B", "b.shp", "", "1")));
		// No b.shp exists in the live folder, so only the A entry remains once the entries are
		// checked against the server path /SVC/.
		Assert.assertEquals(Arrays.<String[]>asList(a), Task.cleanCSVEntries(ftp, entries, "/" + SVC + "/"));
	}

	@Test
	public void testArchiveKeepsTwoNewest() throws Exception {
		FtpFixture.createLayer(live, "a", "nouvelle", "kml");
		FtpFixture.createLayer(archives, "1_a", "ancienne", "kml");
		FtpFixture.createLayer(archives, "2_a", "récente", "kml");
		String[] oldest = entry("A", "1_a.kml", "01/01/2020 10:00:00", "h1");
		String[] newest = entry("A", "2_a.kml", "01/01/2021 10:00:00", "h2");
		List<String[]> archiveEntries = new ArrayList<String[]>(Arrays.asList(newest, oldest));
		List<String[]> liveEntries = new ArrayList<String[]>(Arrays.<String[]>asList(entry("A", "a.kml", "", "h3")));

		// After archiving, the live entry and file are gone and the 2020 archive leaves both the
		// list and the disk. The new archive, with hash h3, is appended after the 2021 one, which
		// stays first.
		Assert.assertTrue(TaskArchive.archiveLayer(ftp, SVC, "A", liveEntries, archiveEntries, null));
		Assert.assertTrue(liveEntries.isEmpty());
		Assert.assertEquals(2, archiveEntries.size());
		Assert.assertSame(newest, archiveEntries.get(0));
		Assert.assertEquals("h3", archiveEntries.get(1)[4]);
		Assert.assertFalse(new File(archives, "1_a.kml").exists());
		Assert.assertEquals(2, archives.list().length);
		Assert.assertFalse(new File(live, "a.kml").exists());
	}

	@Test
	public void testArchiveIdenticalLayerIsNotDuplicated() throws Exception {
		FtpFixture.createLayer(live, "a", "a", "kml");
		List<String[]> archiveEntries = new ArrayList<String[]>(Arrays.<String[]>asList(entry("A", "1_a.kml", "01/01/2020 10:00:00", "h1")));
		List<String[]> liveEntries = new ArrayList<String[]>(Arrays.<String[]>asList(entry("A", "a.kml", "", "h1")));

		// The live hash equals the stored archive's hash h1, so false is returned and nothing is
		// archived, yet the live entry and file are still removed.
		Assert.assertFalse(TaskArchive.archiveLayer(ftp, SVC, "A", liveEntries, archiveEntries, null));
		Assert.assertTrue(liveEntries.isEmpty());
		Assert.assertEquals(1, archiveEntries.size());
		Assert.assertFalse(new File(live, "a.kml").exists());
		Assert.assertEquals(0, archives.list().length);
	}

	@Test
	public void testDownloadValues() {
		// Each spelling counts as true, including upper-case YES, and getDownload normalises it to
		// "true". Any other value, including empty and "oui", gives "false".
		for (String yes : new String[] {"true", "1", "on", "YES"}) {
			LayerImport layer = new LayerImport(yes, SVC, "", "", "");
			Assert.assertTrue(yes, layer.requiresDownload());
			Assert.assertEquals("true", layer.getDownload());
		}
		for (String no : new String[] {"", "0", "off", "no", "oui"}) {
			Assert.assertEquals(no, "false", new LayerImport(no, SVC, "", "", "").getDownload());
		}
	}

	@Test
	public void testNewStartTimes() throws Exception {
		// Repeated to sample several generated values. Archive times must fall within 240 to 300
		// minutes, and withdrawal times within 30 to 90 minutes after midnight, bounds included.
		for (int i = 0; i < 20; i++) {
			int archive = Utility.hourToMinutes(TaskArchive.getNewStartTime());
			int retrait = Utility.hourToMinutes(TaskImport.getNewStartTime());
			Assert.assertTrue(archive >= 4 * 60 && archive <= 5 * 60);
			Assert.assertTrue(retrait >= 30 && retrait <= 90);
		}
	}
}
