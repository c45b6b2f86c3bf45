/**
 * Declares two callbacks, each taking a text and an int.
 */
public interface StringIntListener{
    void setText(String text, int what );
    void setValue(String text, int what );
}
