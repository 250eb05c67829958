package bean;

/**
 * One runtime permission the app needs, by its Android name.
 */
public class Permin {

    private final String name;

    public Permin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
