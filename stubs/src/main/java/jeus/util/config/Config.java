/*
 * Stand-in for the platform's configuration base: string keys and typed values.
 */
package jeus.util.config;

import java.util.Properties;

public abstract class Config {
    private final Properties properties = new Properties();

    protected abstract boolean accept(String key);

    /**
     * Copies the keys that accept takes.
     */
    public void load(Properties props) {
        for (String key : props.stringPropertyNames()) {
            if (accept(key)) {
                properties.setProperty(key, props.getProperty(key));
            }
        }
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setIntProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void setLongProperty(String key, long value) {
        setProperty(key, String.valueOf(value));
    }

    public long getLongProperty(String key, long defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
