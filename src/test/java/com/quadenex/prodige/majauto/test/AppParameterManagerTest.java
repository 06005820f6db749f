package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

import junit.framework.Assert;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * All tests share the single AppParameterManager instance and its saved config file, so a value
 * set in one test is still there in the next. Tests that save reset auth_user to "" before
 * returning, because the other tests expect it empty.
 */
public class AppParameterManagerTest {

    @Test
    public void testGetParameter() {
        String result = null;
        
        // existing parameter, should return the value
        result = AppParameterManager.getInstance().getParameter("auth_user", "test");
        // A key that exists with an empty value returns "" rather than the default. The default is
        // used only for keys that are absent.
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // non-existing parameter, should return default value
        result = AppParameterManager.getInstance().getParameter("non_existing_param", "test");
        Assert.assertEquals("Non-existing paramater value should take the default value", "test", result);
    }
    
    
    /**
     * Test the setting of a parameter in memory NO SAVE TO FILE
     */
    @Test 
    public void testSetParameter() {
        String result = null;
        
        // existing parameter, should return the value
        result = AppParameterManager.getInstance().getParameter("auth_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);
        
        // test the paramater setting
        AppParameterManager.getInstance().setParameter("auth_user", "toto");
        // The default here is "", so a result of "toto" can only come from the stored value.
        result = AppParameterManager.getInstance().getParameter("auth_user", "");
        Assert.assertEquals("Existing paramater value should not be empty anymore", "toto", result);
        AppParameterManager.getInstance().setParameter("auth_user", "");
    }
    
    

    @Test
    public void testSaveConfigClosesFile() {
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            AppParameterManager.getInstance().saveConfig();
        Assert.assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    /**
     * Test the writing and reading of the file
     */
    @Test
    public void testSaveConfig() {
        String result = null;

        // set a value, save it and read the file again
        AppParameterManager.getInstance().setParameter("auth_user", "toto");
        AppParameterManager.getInstance().saveConfig();
        // Reading the file back after saving makes the next get reflect the file contents, not
        // just the in-memory value.
        AppParameterManager.getInstance().readConfig();
        
        // existing parameter, should return the value
        result = AppParameterManager.getInstance().getParameter("auth_user", "");
        Assert.assertEquals("Existing paramater value should not be empty anymore", "toto", result);
        
        // RESET the config
        AppParameterManager.getInstance().setParameter("auth_user", "");
        AppParameterManager.getInstance().saveConfig();
        
        // The default "test" would show up if the reset had removed the key instead of emptying
        // it.
        result = AppParameterManager.getInstance().getParameter("auth_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);
    }
    
    
    
    /**
     * Test the default values of the known parameters
     */
    @Test
    public void testParameters() {
        // Every known key must already exist with an empty value. Passing "test" as the default
        // makes a missing key fail the assertion.
        String result = null;

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("auth_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("auth_file", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("auth_key", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("auth_service", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("use_ftp_proxy", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ftp_proxy_host", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ftp_proxy_port", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ftp_proxy_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ftp_proxy_password", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("use_http_proxy", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("http_proxy_host", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("http_proxy_port", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("http_proxy_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("http_proxy_password", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ptask_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("ptask_password", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("time_export_task", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("time_archive_task", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("time_import_task", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);

        // retrieve value, should be ""
        result = AppParameterManager.getInstance().getParameter("time_import_archive_task", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);
    }
    
    
    
    
    /**
     * Test the writing and reading of the file
     */
    @Test
    public void testSetParametersAndSave() {
        String result = null;
        
        // change the param in a map and save
        final HashMap<String, String> values = new HashMap<String, String>();
        values.put("auth_user", "toto");
        AppParameterManager.getInstance().setParametersAndSave(values);
        
        // The save-and-read round trip checks that the value from the map reached the file and can
        // be loaded back.
        AppParameterManager.getInstance().saveConfig();
        AppParameterManager.getInstance().readConfig();
        
        // existing parameter, should return the value
        result = AppParameterManager.getInstance().getParameter("auth_user", "");
        Assert.assertEquals("Existing paramater value should not be empty anymore", "toto", result);
        
        // change the param in a map and save
        final HashMap<String, String> values2 = new HashMap<String, String>();
        values2.put("auth_user", "");
        // There is no explicit saveConfig here, so setParametersAndSave alone must persist the
        // reset.
        AppParameterManager.getInstance().setParametersAndSave(values2);
        
        result = AppParameterManager.getInstance().getParameter("auth_user", "test");
        Assert.assertEquals("Existing paramater value should be an empty string", "", result);
    }

    /**
     * Values written as "encode-..." in the file are stored encoded, and the marker is consumed
     */
    @Test
    public void testEncodedParameters() throws Exception {
        File file = Utility.getFileRelativeToUserDir("pma-properties.ini");
        Properties prop = new Properties();
        prop.load(new FileInputStream(file));
        prop.setProperty("http_proxy_password", "ENCODE-secret");
        prop.setProperty("ptask_password", "encode-");
        prop.store(new FileOutputStream(file), null);

        AppParameterManager.getInstance().readConfig();
        Assert.assertEquals("secret", Utility.decode(AppParameterManager.getInstance().getParameter("http_proxy_password")));
        Assert.assertEquals("", AppParameterManager.getInstance().getParameter("ptask_password"));
        Assert.assertFalse(FileUtils.readFileToString(file, "UTF-8").toLowerCase().contains("encode-"));

        // RESET the config
        AppParameterManager.getInstance().setParameter("http_proxy_password", "");
        AppParameterManager.getInstance().saveConfig();
    }
    
}
