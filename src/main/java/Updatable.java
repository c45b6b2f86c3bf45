/**
 * Declares a single no-argument update() method that implementing classes supply.
 */
public interface Updatable {
    public void update();
}
