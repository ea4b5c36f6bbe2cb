// Stand-in for LitePal's query object returned by org.litepal.LitePal.where, not served by any
// registry here: only the call IceBridge makes.
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * The matching row with the lowest id, or null when none matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        String selection = conditions.length == 0 ? null : conditions[0];
        String[] args = conditions.length == 0 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
        List<T> models = LitePal.find(modelClass, selection, args, "1");
        return models.isEmpty() ? null : models.get(0);
    }
}
