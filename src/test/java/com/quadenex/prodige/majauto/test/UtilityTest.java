package com.quadenex.prodige.majauto.test;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UtilityTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testGetResource() {
        Assert.fail("Not yet implemented");
    }

    @Test
    public void testGetResourceAsStream() {
        Assert.fail("Not yet implemented");
    }

    
    @Test
    public void testLoadXmlResource() {
        Assert.fail("Not yet implemented");
    }

    
    @Test
    public void testNewDomDocument() {
        Assert.fail("Not yet implemented");
    }

    
    @Test
    public void testSaveXmlDocument() {
        Assert.fail("Not yet implemented");
    }

    
    @Test
    public void testGetExtension() {
        Assert.fail("Not yet implemented");
    }

}
