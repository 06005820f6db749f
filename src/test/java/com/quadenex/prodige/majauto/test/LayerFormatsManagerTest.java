package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.LayerFormat;
import com.quadenex.prodige.majauto.model.LayerFormatsManager;
import com.quadenex.prodige.majauto.model.Status;

import java.io.File;
import java.util.Collection;

import junit.framework.Assert;

import org.junit.Test;

public class LayerFormatsManagerTest {

    @Test
    public void testGetLayerFormats() {
        // Formats are loaded by the manager itself. Only a non-empty result is checked.
        Collection<LayerFormat> formats = LayerFormatsManager.getInstance().getLayerFormats();
        Assert.assertFalse("formats shouldn't be empty", formats.isEmpty());
        //TODO check some parameters? we assume the file content is file
    }

    @Test
    public void testGetLayerFormatByExtension() {
        LayerFormat lf = null;

        // Lookup must accept upper and lower case and an optional "." or "*." prefix: "SHP",
        // ".json", "kml" and "*.TAB" all resolve.
        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP");
        Assert.assertNotNull("SHP layer format should exist", lf);
        Assert.assertEquals("SHP layer format id should be ESRI-SHP", "ESRI-SHP", lf.getId());

        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension(".json");
        Assert.assertNotNull("JSON layer format should exist", lf);
        Assert.assertEquals("JSON layer format id should be GEOJSON", "GEOJSON", lf.getId());

        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("kml");
        Assert.assertNotNull("KML layer format should exist", lf);
        Assert.assertEquals("KML layer format id should be KML", "KML", lf.getId());

        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("*.TAB");
        Assert.assertNotNull("TAB layer format should exist", lf);
        Assert.assertEquals("TAB layer format id should be MAPINFO-TAB", "MAPINFO-TAB", lf.getId());
    }

    @Test
    public void testLayerFormatCheckLayerFileDependencies() {
        LayerFormatsManager.getInstance(); //instance should be created

        LayerFormat lf = null;
        Status s = null;

        // a valid .TAB file should not return file dependencies
        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("TAB");
        // The relative path resolves against the working directory, so the test has to run where
        // tests-data is reachable.
        s = lf.checkLayerFileDependencies(new File("tests-data/couches-SIG/Commune_BN_BDTOPO_L93.TAB"));
        Assert.assertTrue("checkLayerFileDependencies should return OK", s.getCode() == Status.STATUS_OK);
        System.out.println(s);

        // a valid .SHP file should return file dependencies since the others files don't exist after extraction
        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP");
        s = lf.checkLayerFileDependencies(new File("tests-data/couches-SIG/Commune_BN_BDTOPO_L93.SHP"));
        Assert.assertTrue("checkLayerFileDependencies should return ERROR", s.getCode() == Status.STATUS_ERROR);
        System.out.println(s);

        // an invalid .SHP file should return file dependencies since the others files don't exist after extraction
        lf = LayerFormatsManager.getInstance().getLayerFormatByExtension("SHP");
        // A .SHP file that is not valid also gets code 4, the same as a valid one missing its
        // companion files.
        s = lf.checkLayerFileDependencies(new File("tests-data/couches-SIG/test2.SHP"));
        Assert.assertTrue("checkLayerFileDependencies should return ERROR", s.getCode() == Status.STATUS_ERROR);
        System.out.println(s);
    }


}
