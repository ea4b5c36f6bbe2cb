/*
 * An immutable value describing one link rule: the host it covers, the package that should open
 * it, the rule's origin as named by the SOURCE_ constants, and its URL conversion. The
 * constructors normalize sourcePackage, urlConversion and note, and equals and hashCode compare
 * all six fields after that normalization.
 */
package com.renlero.icebridge.automation;

import java.util.Objects;

/** One link rule. sourcePackage="*" applies to every source app. */
public final class LinkRuleEntry {
    public static final String SOURCE_BUILT_IN = "built_in";
    public static final String SOURCE_ONLINE = "online";
    public static final String SOURCE_MANUAL = "manual";
    public static final String CONVERSION_NONE = "none";
    public static final String CONVERSION_FIXED_DEEP_LINK = "fixed_deep_link";

    public final String sourcePackage;
    public final String host;
    public final String targetPackage;
    public final String source;
    public final String urlConversion;
    public final String note;

    public LinkRuleEntry(String host, String targetPackage, String source, String urlConversion, String note) {
        this("*", host, targetPackage, source, urlConversion, note);
    }

    public LinkRuleEntry(
            String sourcePackage,
            String host,
            String targetPackage,
            String source,
            String urlConversion,
            String note
    ) {
        // Null or blank becomes "*" and anything else is trimmed, so "  com.a " and "com.a" give
        // equal rules; host, targetPackage and source are stored as given and may be null.
        this.sourcePackage = sourcePackage == null || sourcePackage.trim().isEmpty()
                ? "*"
                : sourcePackage.trim();
        this.host = host;
        this.targetPackage = targetPackage;
        this.source = source;
        this.urlConversion = urlConversion == null ? CONVERSION_NONE : urlConversion;
        this.note = note == null ? "" : note;
    }

    public boolean hasFixedUrlConversion() {
        // An exact, case-sensitive match, and false for a null conversion, which the constructor
        // already turned into CONVERSION_NONE.
        return CONVERSION_FIXED_DEEP_LINK.equals(urlConversion);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LinkRuleEntry)) {
            return false;
        }
        LinkRuleEntry entry = (LinkRuleEntry) other;
        return Objects.equals(sourcePackage, entry.sourcePackage)
                && Objects.equals(host, entry.host)
                && Objects.equals(targetPackage, entry.targetPackage)
                && Objects.equals(source, entry.source)
                && Objects.equals(urlConversion, entry.urlConversion)
                && Objects.equals(note, entry.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourcePackage, host, targetPackage, source, urlConversion, note);
    }
}
