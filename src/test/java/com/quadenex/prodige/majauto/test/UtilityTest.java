/*
 * Tests the static helpers in Utility: running external commands, loading classpath resources and
 * XML, writing XML to disk, reading file extensions, encode/decode, hour arithmetic and date
 * parsing. Each test calls the helpers directly and shares no state with the others.
 */
package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UtilityTest {

    private static final String FORMATS = "/resources/xml/LayerFormats.xml";

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * The timeout turns a child process blocked on a full stderr pipe into a test failure instead
     * of a hang.
     */
    @Test(timeout = 30000)
    public void testRunCmd() {
        // plus de sortie d'erreur que n'en tient le tampon du tube
        Assert.assertTrue(Utility.runCmd(new String[] {"sh", "-c", "yes | head -c 200000 >&2"}));
        // A command that cannot be started gives Boolean.FALSE under the "return" key rather than
        // an exception.
        Assert.assertEquals(Boolean.FALSE, Utility.runCmdWithOutput(new String[] {"commande-absente"}).get("return"));
    }

    @Test
    public void testGetResource() {
        Assert.assertNotNull(Utility.getResource(FORMATS));
        // A missing resource yields null rather than throwing.
        Assert.assertNull(Utility.getResource("/resources/absente.xml"));
    }

    @Test
    public void testGetResourceAsStream() {
        Assert.assertNotNull(Utility.getResourceAsStream(FORMATS));
        Assert.assertNull(Utility.getResourceAsStream("/resources/absente.xml"));
    }

    
    @Test
    public void testLoadXmlResource() throws Exception {
        Assert.assertEquals("formats", Utility.loadXmlResource(FORMATS).getDocumentElement().getNodeName());
        Assert.assertNull(Utility.loadXmlResource("/resources/absente.xml"));
    }

    
    @Test
    public void testNewDomDocument() throws Exception {
        Document doc = Utility.newDomDocument();
        // A fresh document is marked standalone and has no root element until one is appended.
        Assert.assertTrue(doc.getXmlStandalone());
        Assert.assertNull(doc.getDocumentElement());
    }

    
    @Test
    public void testSaveXmlDocument() throws Exception {
        Document doc = Utility.newDomDocument();
        Element root = doc.createElement("layers");
        // The accented value checks that the save and load round trip keeps non-ASCII characters.
        root.setAttribute("nom", "Réseau");
        doc.appendChild(root);
        File file = Utility.getFileRelativeToUserDir("utility-test.xml");
        Utility.saveXmlDocument(doc, file);
        Assert.assertEquals("Réseau", Utility.loadXmlDocument(file).getDocumentElement().getAttribute("nom"));
        // Deleting the file keeps it from being left in the user directory for later runs.
        file.delete();
    }

    
    @Test
    public void testGetExtension() {
        Assert.assertEquals("shp", Utility.getExtension(new File("Data.SHP")));
        // A name that starts with its only dot, or ends with a dot, has an empty extension.
        // Results are lowercased, so "Data.SHP" gives "shp" and "data".
        Assert.assertEquals("", Utility.getExtension(new File(".pmav2")));
        Assert.assertEquals("", Utility.getExtension(new File("a.")));
        Assert.assertEquals("data", Utility.getBasenameWithoutExt(new File("Data.SHP")));
    }

    @Test
    public void testEncodeDecode() {
        Assert.assertEquals("mot de passe", Utility.decode(Utility.encode("mot de passe")));
        // le décodage ignore les sauts de ligne qu'insérait l'ancien encodeur
        Assert.assertEquals("mot de passe", Utility.decode("bW90IGRl\r\nIHBhc3Nl"));
        // A "=" in the middle makes the input invalid, and decode returns "" instead of throwing.
        Assert.assertEquals("", Utility.decode("bW90=IGRl"));
    }

    @Test
    public void testHours() throws Exception {
        // 13*60 + 45 = 825. The seconds are dropped.
        Assert.assertEquals(825, Utility.hourToMinutes("13:45:30"));
        // 23:30 plus 45 minutes wraps past midnight to 00:15:00.
        Assert.assertEquals("00:15:00", Utility.addMinutesToHour("23:30:00", 45));
        Assert.assertEquals("23:29:00", Utility.addMinutesToHour("23:30:00", -1));
        try {
            // Assert.fail throws an AssertionError, which is not an Exception, so the empty catch
            // below does not swallow it.
            Utility.hourToMinutes("13h45");
            Assert.fail("Une heure mal formée doit lever une exception");
        } catch (Exception e) {
        }
    }

    @Test
    public void testDates() {
        Date d = Utility.StringDatetimeToDate("31/12/2020 23:59:58");
        Assert.assertEquals("31/12/2020 23:59:58", Utility.DateToStringDatetime(d));
        // Only the dd/MM/yyyy HH:mm:ss form parses. Any other form gives null.
        Assert.assertNull(Utility.StringDatetimeToDate("2020-12-31"));
    }

}
