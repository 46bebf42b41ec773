package co.garlador.garlador;

/**
 * Convenience builder for a bag of extra configuration properties.
 */
public class ConfigBuilder {
    private final PropertyBag props = new PropertyBag();

    public PropertyBag getProps() {
        return props;
    }

    /**
     * Puts into the shared bag returned by getProps and returns this for chaining; a repeated key
     * replaces the earlier value.
     */
    public ConfigBuilder putProperty(String key, String value) {
        props.map.put(key, value);
        return this;
    }
}
