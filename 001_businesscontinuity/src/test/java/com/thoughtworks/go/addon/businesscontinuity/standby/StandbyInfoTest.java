/*
 * Checks that StandbyInfo takes its name from the ENV_GO_STANDBY_NAME property when set, and
 * otherwise uses go-standby- followed by the local host name.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby;

import com.thoughtworks.go.util.SystemUtil;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StandbyInfoTest {
    @After
    public void tearDown() {
        // Cleared so that the name does not reach later tests in the same JVM.
        System.clearProperty(StandbyInfo.ENV_GO_STANDBY_NAME);
    }

    @Test
    public void isNamedByThePropertyElseByTheHost() {
        assertEquals("go-standby-" + SystemUtil.getLocalhostNameOrRandomNameIfNotFound(), new StandbyInfo().getName());

        System.setProperty(StandbyInfo.ENV_GO_STANDBY_NAME, "backup-1");
        assertEquals("backup-1", new StandbyInfo().getName());
    }
}
