package edu.nornedor.med.icb.identifier;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.lang.MutableString;

/**
 * Gives each identifier a number, 0, 1, 2, ... in the order identifiers are first registered.
 */
public class IndexedIdentifier extends Object2IntOpenHashMap<MutableString> {
    private static final long serialVersionUID = 1L;

    public IndexedIdentifier() {
        defaultReturnValue(-1);
    }

    /**
     * Returns the index of the identifier, registering it with the next index if it is new.
     */
    public int registerIdentifier(final MutableString identifier) {
        final int index = getInt(identifier);
        if (index != -1) {
            return index;
        }
        final int newIndex = size();
        put(identifier.copy().compact(), newIndex);
        return newIndex;
    }
}
