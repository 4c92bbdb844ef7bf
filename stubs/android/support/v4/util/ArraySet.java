// Stand-in for the Android support library's ArraySet (android.support.v4.util): a plain Set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed here, unlike the library's array-backed ArraySet, so iteration order may differ.
 */
public class ArraySet<E> extends HashSet<E> {
}
