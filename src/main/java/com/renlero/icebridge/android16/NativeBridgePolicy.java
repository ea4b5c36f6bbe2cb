/*
 * Makes two stateless decisions for handing a link to a native app: whether to skip the bridge
 * step, and which candidate package to pick given the packages that are visible.
 */
package com.renlero.icebridge.android16;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NativeBridgePolicy {
    private NativeBridgePolicy() {
    }

    public static boolean shouldBypass(boolean hasOpaqueBridge,
                                Set<String> expectedPackages,
                                String nativeSharePackage) {
        // An opaque bridge always blocks the bypass; otherwise the bypass is chosen unless
        // nativeSharePackage is in a non-empty expected set.
        if (hasOpaqueBridge) {
            return false;
        }
        return expectedPackages == null || expectedPackages.isEmpty()
                || nativeSharePackage == null
                || !expectedPackages.contains(nativeSharePackage);
    }

    public static String selectCandidate(List<String> candidates,
                                  Set<String> visiblePackages) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        // Examples: candidates [a, b, c] with visible {b} give b, and visible {b, c} gives null.
        // Visible {d}, or no visibility data, gives a. The HashSet folds duplicates, so [a, a]
        // with visible {a} gives a.
        if (visiblePackages != null && !visiblePackages.isEmpty()) {
            Set<String> visibleCandidates = new HashSet<>();
            for (String candidate : candidates) {
                if (candidate != null && visiblePackages.contains(candidate)) {
                    visibleCandidates.add(candidate);
                }
            }
            if (visibleCandidates.size() == 1) {
                return visibleCandidates.iterator().next();
            }
            // More than one visible candidate is ambiguous.
            if (visibleCandidates.size() > 1) {
                return null;
            }
        }
        return candidates.get(0);
    }
}
