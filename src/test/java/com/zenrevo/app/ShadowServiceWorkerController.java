package com.zenrevo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no ServiceWorkerController, which a device has; this one takes what it is given. */
@Implements(ServiceWorkerController.class)
public final class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return new ServiceWorkerWebSettings() {
                    @Override public void setCacheMode(int mode) {}
                    @Override public int getCacheMode() { return 0; }
                    @Override public void setAllowContentAccess(boolean allow) {}
                    @Override public boolean getAllowContentAccess() { return false; }
                    @Override public void setAllowFileAccess(boolean allow) {}
                    @Override public boolean getAllowFileAccess() { return false; }
                    @Override public void setBlockNetworkLoads(boolean block) {}
                    @Override public boolean getBlockNetworkLoads() { return true; }
                };
            }

            @Override public void setServiceWorkerClient(ServiceWorkerClient value) {}
        };
    }
}
