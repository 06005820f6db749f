package com.quadenex.prodige.majauto.test;

import com.quadenex.prodige.majauto.ftp.FTPUtil;
import com.quadenex.prodige.majauto.model.FTPManager;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class FTPManagerTest {

    @Before
    public void setUp() throws Exception {
        // The fixture points the shared AppParameterManager instance at the local FTP server
        // before getConnection is called.
        FtpFixture.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        FtpFixture.clearParameters();
    }

    @Test
    public void testGetConnection() throws Exception {
        FTPUtil ftp = FTPManager.getConnection();
        Assert.assertTrue("Test connection should work", ftp.checkConnection());
    }

}
