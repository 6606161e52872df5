/*
 * Checks that the plug-in is reachable the way the DM service finds it: the manifest resolves the
 * bind intent to ConnmoService, whose onBind returns a ConnmoPlugin for that action and null for
 * any other.
 */
package com.android.sdm.plugins.connmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnmoServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void bindGivesThePluginForItsActionAlone() throws Exception {
        Intent intent = new Intent("com.android.sdm.plugins.connmo.ConnmoPlugin")
                .setPackage("com.android.sdm.plugins.connmo")
                .putExtra("rootPath", "./ManagedObjects/ConnMO");
        // Resolving through the package manager shows that the manifest declares the action for
        // this package, not just that the class exists.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0);
        Service service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(info.serviceInfo.name), intent)
                .create().get();
        assertEquals(ConnmoService.class, service.getClass());

        assertTrue(service.onBind(intent) instanceof ConnmoPlugin);
        // Another plug-in's action gets no binder.
        assertNull(service.onBind(new Intent("com.android.omadm.plugin.OtherPlugin")));
    }
}
