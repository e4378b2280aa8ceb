/*
 * Picks a random quote by pairing the string arrays quotes and quotes_creators index by index into
 * Quote objects, which are rebuilt on every call.
 */
package app.chat;

import android.content.Context;

import app.model2.Quote;
import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuoteProvider {
    private static List<Quote> loadQuotes(Context context) {
        List<Quote> quotes = new ArrayList<>();
        String[] quote = context.getResources().getStringArray(R.array.quotes);
        String[] creators = context.getResources().getStringArray(R.array.quotes_creators);

        // The creators array must be at least as long as the quotes array, or indexing throws.
        for (int i = 0; i < quote.length; i++) {
            quotes.add(new Quote(quote[i], creators[i]));
        }

        return quotes;
    }

    public static Quote randomQuote(Context context) {
        List<Quote> quotes = loadQuotes(context);
        // The quotes array must not be empty, because nextInt(0) throws.
        int random = new Random().nextInt(quotes.size());
        return quotes.get(random);
    }
}
