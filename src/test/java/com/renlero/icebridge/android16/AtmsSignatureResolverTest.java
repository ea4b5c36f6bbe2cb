/*
 * Checks AtmsSignatureResolver against a class loader built from
 * ModuleHostExample.SystemServerLoader on top of the test's own loader. The interceptor lookup
 * must return the "intercept" method declared on ActivityStartInterceptor as that loader loads it,
 * described by its generic signature. The starter and supervisor lookups must return null when
 * their classes are absent.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renlero.icebridge.host.ModuleHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against system_server's classes as the host stand-in provides them. */
@RunWith(RobolectricTestRunner.class)
public class AtmsSignatureResolverTest {
    @Test
    public void resolvesTheStandInInterceptorAndNullForAbsentClasses() throws Exception {
        ClassLoader systemServer = new ModuleHostExample.SystemServerLoader(getClass().getClassLoader());

        AtmsSignatureResolver.ResolvedMethod intercept =
                AtmsSignatureResolver.resolveActivityStartInterceptor(systemServer);
        // assertSame on the classes proves the method came through this loader, not through some
        // other copy of the class.
        assertSame(systemServer.loadClass("com.android.server.wm.ActivityStartInterceptor"),
                intercept.method.getDeclaringClass());
        assertEquals("intercept", intercept.method.getName());
        // The description is exactly the method's generic signature string.
        assertEquals(intercept.method.toGenericString(), intercept.description);

        assertNull(AtmsSignatureResolver.resolveActivityStarterExecute(systemServer));
        assertNull(AtmsSignatureResolver.resolveActivityTaskSupervisorResolveIntent(systemServer));
    }
}
