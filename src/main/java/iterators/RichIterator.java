package iterators;

import java.util.Iterator;

import fluent.FluentIterator;

/**
 * Joins the fluent operations with the plain Iterator contract and declares nothing of its own.
 */
public interface RichIterator<ELEMENTTYPE> extends FluentIterator<ELEMENTTYPE>, Iterator<ELEMENTTYPE> {

}
