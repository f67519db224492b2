/*
 * Builds the set {http, https} once, when the class loads; AppWebViewClient checks lowercased
 * schemes against it.
 */
package app.update;

import java.util.LinkedHashSet;

import kotlin.collections.MapsKt;

// URL schemes the WebView loads itself
public abstract class AllowedSchemes {
    public static final LinkedHashSet schemes;

    static {
        String[] names = {"http", "https"};
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(names.length));
        for (int index = 0; index < names.length; index++) {
            linkedHashSet.add(names[index]);
        }
        schemes = linkedHashSet;
    }
}
