package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.ftp.FTPUtil;
import com.quadenex.prodige.majauto.model.AppParameterManager;
import com.quadenex.prodige.majauto.model.FTPManager;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FTPManagerTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testGetConnection() {
        
        // The parameters go into the shared AppParameterManager instance before getConnection is
        // called.
        AppParameterManager.getInstance().setAuthParameters("192.168.0.7:2121", "ftp_windev", "<password>", "http://192.168.0.15:19001", "DD92");
        try {
            FTPUtil ftp = FTPManager.getConnection(); //TODO mettre les paramètres du serveur de prod (login, password, etc)
            Assert.assertTrue("Test connection should work", ftp.checkConnection());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
