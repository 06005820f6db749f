/*
 * Exercises the persisted list of layer exports: setUp takes the instance from getInstance(true)
 * and reloads it from the file, and tearDown calls _deleteFileDebug, so every test is expected to
 * start from an empty list. Tests add and remove LayerExport entries built with the SHP format
 * from LayerFormatsManager, then check the count in memory, after a save and reload, and after
 * reading a malformed file.
 */
package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.LayerExport;
import com.quadenex.prodige.majauto.model.LayerFormatsManager;
import com.quadenex.prodige.majauto.model.LayersListExport;
import com.quadenex.prodige.majauto.model.Utility;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LayersListExportTest {
    
    private LayersListExport lle;

    @Before
    public void setUp() throws Exception {
        lle = LayersListExport.getInstance(true);
        // Reloading before each test is what lets testReadConfig expect an empty list, so entries
        // written by an earlier test must not survive its tearDown.
        lle.readConfig();
    }

    @After
    public void tearDown() throws Exception {
        lle._deleteFileDebug();
    }

    @Test
    public void testReadConfig() {
        Assert.assertNotNull("List of layers should not be null", lle.getLayers());
        Assert.assertTrue("List of layers should be empty", lle.getLayers().isEmpty());
    }

    @Test
    public void testSaveConfig() {
        lle.addLayer(new LayerExport("layer-1", "test", "test", LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP"), "22/05/2012"));
        lle.addLayer(new LayerExport("layer-2", "test", "test", LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP"), "23/05/2012"));
        
        lle.saveConfig();
        
        // check the file is correctly updated
        lle.readConfig();
        // Two layers added in memory and read back gives 2, not 4, so readConfig replaces the
        // in-memory list rather than appending to it.
        Assert.assertEquals("Layers should have been loaded from the file", 2, lle.getLayers().size());
    }

    
    /**
     * Test the list with no entry
     */
    @Test
    public void testGetLayers() {
        Assert.assertNotNull("List of layers should not be null", lle.getLayers());
    }
    
    
    /**
     * Test adding one layer
     */
    @Test
    public void testAddLayer() {
        int size_new = 0;
        int size_old = 0;
        size_old = lle.getLayers().size();
        // The size is compared with the one read just before adding, not with a fixed 1, so the
        // check holds whatever the list held after setUp.
        lle.addLayer(new LayerExport("layer-1", "test", "test", LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP"), "22/05/2012"));
        size_new = lle.getLayers().size();
        Assert.assertEquals("Size should have increase by 1 unit", size_old+1, size_new);
    }
    
    
    /**
     * Test adding then removing one layer
     */
    @Test
    public void testRemoveLayer() {
        int size_new = 0;
        int size_old = 0;
        size_old = lle.getLayers().size();
        final LayerExport l = new LayerExport("layer-1", "test", "test", LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP"), "22/05/2012");
        lle.addLayer(l);
        size_new = lle.getLayers().size();
        Assert.assertEquals("Size should have increased by 1 unit", size_old+1, size_new);
        
        // Removal is checked with the same LayerExport instance that was added.
        lle.removeLayer(l);
        size_new = lle.getLayers().size();
        Assert.assertEquals("Size should have increased by 1 unit", size_old, size_new);
    }


    @Test
    public void testOpenLayer() throws Exception {
        // a malformed list file is read without an exception and leaves the list empty
        FileUtils.deleteQuietly(Utility.getFileRelativeToUserDir("depots.xml.temp.bak"));
        // The content stops inside an attribute, so it cannot be parsed; the stale backup is
        // deleted first so the later check matches only a backup written by this run.
        FileUtils.writeStringToFile(Utility.getFileRelativeToUserDir("depots.xml.temp"), "<layers><layer name=", "UTF-8");
        lle.readConfig();
        Assert.assertTrue("List of layers should be empty", lle.getLayers().isEmpty());
        // the unread file is kept aside before the next save rewrites the list
        lle.addLayer(new LayerExport("layer-1", "test", "test", LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP"), "22/05/2012"));
        // Only readConfig and addLayer have run since the backup was deleted, so one of them wrote
        // it with the unread content unchanged.
        Assert.assertEquals("<layers><layer name=", FileUtils.readFileToString(Utility.getFileRelativeToUserDir("depots.xml.temp.bak"), "UTF-8"));
    }

}
