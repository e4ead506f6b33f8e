package com.taldavik.trbuilder;

import android.app.Activity;

import com.taldavik.host.Device;
import com.taldavik.trbuilder.activity.AccountManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startOpensAccountManager() {
        Device device = new Device();
        assertTrue(device.runUntil(() -> device.topActivity() instanceof AccountManagerActivity, 15000));
        assertNotNull(device.service(TravianService.class));
    }
}
