/*
 * Runs on the plain JVM with no Robolectric application. It checks that the config manager throws
 * and that NXLog refuses every send or enqueue until the SDK has started.
 */
package com.callalin.core.android;

import static org.junit.Assert.assertFalse;

import kr.co.callalin.npaccount.stats.NXLog;

import org.junit.Test;

/**
 * A plain JVM test: no SDK Application has started here.
 */
public class BeforeStartTest {

    @Test(expected = IllegalArgumentException.class)
    public void getInstanceWithErrorThrowFailsBeforeAnSdkApplicationStarted() {
        NXPApplicationConfigManager.getInstance(true);
    }

    @Test
    public void nxLogRefusesEveryLogBeforeItIsInitialized() {
        NXLog log = NXLog.getInstance();
        assertFalse(log.sendFunnel("stage", ""));
        assertFalse(log.sendNXLog("shop", "{}"));
        // Calls that carry no JSON to parse are refused as well, so the refusal comes from the
        // missing initialization rather than from the input.
        assertFalse(log.enqueueStageLog(1, null));
        assertFalse(log.enqueueErrorLog(1, null));
        assertFalse(log.enqueueLog("shop", "{}"));
        assertFalse(log.enqueueLogOnlyOnce("shop", "{}"));
    }
}
