// Stand-in for the humanize library (implario.humanize): Russian plural forms.
package implario.humanize;

public final class Humanize {
    /** …1 but …11 -> one; …2-4 but …12-14 -> few; else many */
    public static String plurals(String one, String few, String many, int n) {
        int a = Math.abs(n), d = a % 10, h = a % 100;
        if (d == 1 && h != 11) return one;
        if (d >= 2 && d <= 4 && (h < 12 || h > 14)) return few;
        return many;
    }
}
