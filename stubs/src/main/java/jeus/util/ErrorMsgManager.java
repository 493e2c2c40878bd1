/*
 * Stand-in for the platform's message registry: gives each catalogue entry a unique id and
 * returns its text.
 */
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ErrorMsgManager {
    private static final Map<Integer, String> texts = new HashMap<Integer, String>();
    private static int nextId = 1;

    /**
     * Gives every static int field _N of the catalogue an id unique across all catalogues and
     * registers the text of its _N_MSG field under it.
     */
    public static synchronized void init(Class<?> catalogue) {
        try {
            for (Field field : catalogue.getDeclaredFields()) {
                if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())
                        && field.getName().startsWith("_")) {
                    int id = nextId++;
                    field.setInt(null, id);
                    texts.put(id, (String) catalogue.getField(field.getName() + "_MSG").get(null));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read message catalogue " + catalogue.getName(), e);
        }
    }

    public static synchronized String getLocalizedString(int id) {
        return texts.get(id);
    }

    /**
     * Replaces each {i} of the text with the i-th parameter.
     */
    public static String getLocalizedString(int id, Object[] params) {
        String text = getLocalizedString(id);
        for (int i = 0; i < params.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return text;
    }
}
