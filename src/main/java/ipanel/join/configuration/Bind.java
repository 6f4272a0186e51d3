package ipanel.join.configuration;

/**
 * A named property of a configured {@link View}.
 */
public class Bind {
    private final String name;
    private final Value value;

    public Bind(String name, Value value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }
}
