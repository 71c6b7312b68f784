// Stand-in for the Paper server API: the input values sent with a dialog click.
package io.papermc.paper.dialog;

import java.util.Map;

public final class DialogResponseView {
    private final Map<String, Object> values;

    /** values: input key to String (text, single option id), Float (number range) or Boolean. */
    public DialogResponseView(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public String getText(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    public Float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : null;
    }
}
