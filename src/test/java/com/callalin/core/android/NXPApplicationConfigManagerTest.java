package com.callalin.core.android;

import org.junit.Test;

/**
 * A plain JVM test: no SDK Application has started here.
 */
public class NXPApplicationConfigManagerTest {

    @Test(expected = IllegalArgumentException.class)
    public void getInstanceWithErrorThrowFailsBeforeAnSdkApplicationStarted() {
        NXPApplicationConfigManager.getInstance(true);
    }
}
