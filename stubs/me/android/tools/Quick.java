// Stand-in for me.android.tools Quick: a two-entry map literal.
package me.android.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class Quick {
    public static <K, V> Map<K, V> map(K k1, V v1, K k2, V v2) {
        Map<K, V> m = new LinkedHashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }
}
