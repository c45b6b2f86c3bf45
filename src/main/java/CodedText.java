/**
 * Pairs a text, stored as a StringBuffer and returned as a String, with a public short code.
 */
class CodedText {
    private StringBuffer text = null;
    public short code;

    public CodedText(String text, short code) {
        this.text = new StringBuffer( text );
        this.code = code;
    }
    public String getText() {
        return this.text.toString();
    }
}
