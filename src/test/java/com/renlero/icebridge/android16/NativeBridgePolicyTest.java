/*
 * Checks how NativeBridgePolicy picks one candidate package for a link and decides when to bypass
 * the bridge. Both decisions are driven by a set of frozen package names.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NativeBridgePolicyTest {
    /**
     * Two frozen packages, so a candidate list can hold none, one or both of them.
     */
    private static final Set<String> FROZEN = new HashSet<>(Arrays.asList("a.shop", "b.mall"));

    @Test
    public void selectsTheOneFrozenCandidateAndBypassesUnfrozenTargets() {
        assertEquals("b.mall", NativeBridgePolicy.selectCandidate(Arrays.asList("c.video", "b.mall"), FROZEN));
        // Duplicates of one frozen package count once. Two different frozen packages in the next
        // call are ambiguous and give null.
        assertEquals("a.shop", NativeBridgePolicy.selectCandidate(Arrays.asList("a.shop", "a.shop"), FROZEN));
        assertNull(NativeBridgePolicy.selectCandidate(Arrays.asList("a.shop", "b.mall"), FROZEN));
        // With no frozen candidate the first candidate is returned. A null set does the same,
        // which is why a.shop loses to c.video in the following call.
        assertEquals("c.video", NativeBridgePolicy.selectCandidate(Arrays.asList("c.video", "d.news"), FROZEN));
        assertEquals("c.video", NativeBridgePolicy.selectCandidate(Arrays.asList("c.video", "a.shop"), null));
        assertNull(NativeBridgePolicy.selectCandidate(Collections.<String>emptyList(), FROZEN));

        // A frozen target is kept. An unfrozen target, a null target, or any target checked
        // against an empty set is bypassed, unless the first argument is true, which keeps even
        // c.video.
        assertFalse(NativeBridgePolicy.shouldBypass(false, FROZEN, "a.shop"));
        assertTrue(NativeBridgePolicy.shouldBypass(false, FROZEN, "c.video"));
        assertTrue(NativeBridgePolicy.shouldBypass(false, FROZEN, null));
        assertTrue(NativeBridgePolicy.shouldBypass(false, Collections.<String>emptySet(), "a.shop"));
        assertFalse(NativeBridgePolicy.shouldBypass(true, Collections.<String>emptySet(), "c.video"));
    }
}
