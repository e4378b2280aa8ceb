/*
 * Resolves a place name to one GeoPlace through a chain of asynchronous searchPlaces calls on
 * WilmaClient2. The full name is searched first, then a shortened form, and the first results of
 * the two searches are compared. Names of two or more words are cut to their first word, and other
 * names lose their last character. Every onError forwards to callback.onError, so a failure at any
 * step ends the chain.
 */
package app.search;

import app.geocode.GeoPlace;

import app.wilma.WilmaClient2;

import java.util.HashMap;
import java.util.List;

/**
 * Holds only static code and keeps no state between searches.
 */
public class NameSearch {

    /**
     * Counts runs of letters, closing a run at the first non-letter after it or at a letter in the
     * final position. "New York" counts 2, because the space closes "New" and the final k counts
     * "York". "Oulu" counts 1, "" counts 0, and "St. Ives" counts 2 because punctuation also
     * separates words.
     */
    private static int countWords(String name) {
        int wordcount = 0;
        boolean word = false;
        int endOfLine = name.length() - 1;

        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetter(name.charAt(i)) && i != endOfLine) {
                word = true;
            } else if (!Character.isLetter(name.charAt(i)) && word) {
                wordcount++;
                word = false;
            } else if (Character.isLetter(name.charAt(i)) && i == endOfLine) {
                wordcount++;
            }
        }
        return wordcount;
    }

    /**
     * The nested listeners capture name, places and callback, so later stages compare their
     * results with the full-name results. Only the first element of each result list is ever used.
     */
    public static void findKeyByName(String name, WilmaClient2 client, SearchCallback callback) {
        client.searchPlaces(name, new WilmaClient2.SearchListener() {

            @Override
            public void onResults(List<GeoPlace> places, int code) {
                // Search again with a shorter name: the first word for multi-word names, otherwise the name without its last character.
                int wordCount = countWords(name);
                String firstCheckString;

                if (wordCount > 1) {
                    // Multi-word name: search with the first word.
                    firstCheckString = name.split(" ")[0];
                    // The inner listener captures this copy for the third search; because the name
                    // is split on a single space, "New York" gives "New".
                    String finalCheckString = firstCheckString;
                    client.searchPlaces(firstCheckString, new WilmaClient2.SearchListener() {
                        @Override
                        public void onResults(List<GeoPlace> fallbackList, int code) {
                            if (fallbackList.size() > 0 && places.size() > 0) {
                                // Compare coordinates between the fallback result and the original result.
                                GeoPlace fallbackLocation = fallbackList.get(0);
                                GeoPlace originalLocation = places.get(0);
                                // Each location is reduced to latitude plus longitude, parsed from
                                // strings. For example, a fallback of 61.5 + 23.8 = 85.3 and an
                                // original of 60.2 + 24.9 = 85.1 differ by 0.2, so the original is
                                // kept.
                                double num1 = Double.parseDouble(fallbackLocation.getLat()) + Double.parseDouble(fallbackLocation.getLon());
                                double num2 = Double.parseDouble(originalLocation.getLat()) + Double.parseDouble(originalLocation.getLon());
                                double result = Math.abs(num2 - num1);
                                // A difference between 1 and 1.9 selects the fallback result, anything else the original one.
                                if (result >= 1 && result <= 1.9) {
                                    callback.onFound(fallbackLocation);
                                } else {
                                    callback.onFound(originalLocation);
                                }
                            } else if (places.size() < 1) {
                                // The full name found nothing: search with the first word minus its last character.
                                client.searchPlaces(finalCheckString.substring(0, finalCheckString.length() - 1), new WilmaClient2.SearchListener() {
                                    @Override
                                    public void onResults(List<GeoPlace> finalList, int code) {
                                        if (finalList.size() > 0) {
                                            callback.onFound(finalList.get(0));
                                        } else {
                                            callback.onNotFound();
                                        }
                                    }

                                    @Override
                                    public void onError(HashMap<String, String> errors, int code) {
                                        callback.onError(errors);
                                    }
                                });
                            } else if (places.size() > 0) {
                                // Reached when the first-word search found nothing but the full
                                // name did, so the full-name result is used.
                                callback.onFound(places.get(0));
                            } else {
                                callback.onNotFound();
                            }
                        }

                        @Override
                        public void onError(HashMap<String, String> errors, int code) {
                            callback.onError(errors);
                        }
                    });
                } else {
                    // Single-word search: truncate the last character for a second attempt.
                    firstCheckString = name.substring(0, Math.max(name.length() - 1, 0));
                    // An empty name counts as one word or fewer and reaches this branch, where it
                    // is searched again as it is; for "Oulu" the second search is "Oul".
                    client.searchPlaces(firstCheckString, new WilmaClient2.SearchListener() {
                        @Override
                        public void onResults(List<GeoPlace> fallbackList, int code) {
                            if (fallbackList.size() > 0 && places.size() > 0) {
                                GeoPlace fallbackLocation = fallbackList.get(0);
                                GeoPlace originalLocation = places.get(0);
                                // The same sum rule as in the multi-word branch: a difference of
                                // 1.0 picks the truncated result, and 1.95 keeps the original.
                                double result = Math.abs((Double.parseDouble(fallbackLocation.getLat()) + Double.parseDouble(fallbackLocation.getLon())) - (Double.parseDouble(originalLocation.getLat()) + Double.parseDouble(originalLocation.getLon())));
                                // A difference between 1 and 1.9 selects the truncated result, anything else the original one.
                                if (result >= 1 && result <= 1.9) {
                                    callback.onFound(fallbackLocation);
                                } else {
                                    callback.onFound(originalLocation);
                                }
                            } else if (fallbackList.size() > 0) {
                                callback.onFound(fallbackList.get(0));
                            } else if (places.size() > 0) {
                                // The shortened search found nothing, so the original result is used.
                                callback.onFound(places.get(0));
                            } else {
                                callback.onNotFound();
                            }
                        }

                        @Override
                        public void onError(HashMap<String, String> errors, int code) {
                            callback.onError(errors);
                        }
                    });
                }
            }

            @Override
            public void onError(HashMap<String, String> errors, int code) {
                // If the first search fails, no further search starts.
                callback.onError(errors);
            }
        });
    }

    /**
     * The client's status codes are dropped, so onError receives only the error map.
     */
    public interface SearchCallback {
        void onFound(GeoPlace place);
        void onNotFound();
        void onError(HashMap<String, String> errors);
    }
}
