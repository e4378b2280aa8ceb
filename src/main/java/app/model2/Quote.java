/*
 * Immutable pair of a quote's text and its author, set once by the constructor and only read
 * afterwards.
 */
package app.model2;

/**
 * A quote and its author for the empty states; QuoteProvider pairs them from R.array.quotes and
 * R.array.quotes_creators.
 */
public class Quote {
    private final String text;
    private final String author;

    public Quote(String text, String author) {
        this.text = text;
        this.author = author;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }
}
