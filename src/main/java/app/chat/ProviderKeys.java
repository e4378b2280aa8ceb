/*
 * String constants naming the food providers and the rw type keys of four of them. Being public
 * static and not final, any class can read or reassign them.
 */
package app.chat;

public class ProviderKeys {
    public static String aivomenuRwType = "aivmenu_rw_type";
    public static String aromaRwType = "aromi_aroma_rw_type";
    public static String aivomenuProvider = "aivomenu";
    public static String aromaProvider = "aroma";
    public static String jamixProvider = "jamix";
    public static String jamixRwType = "jamix_rw_type";
    public static String dfjRwType = "dfj_rw_type";
    public static String dfjProvider = "dfj";
    public static String amicaProvider = "amica";
}
