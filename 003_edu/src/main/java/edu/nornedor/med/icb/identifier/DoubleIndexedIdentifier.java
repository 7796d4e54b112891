package edu.nornedor.med.icb.identifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.lang.MutableString;

/**
 * The reverse of an {@link IndexedIdentifier}: finds the identifier of an index.
 */
public class DoubleIndexedIdentifier {
    private final Int2ObjectOpenHashMap<MutableString> index2Id = new Int2ObjectOpenHashMap<MutableString>();

    public DoubleIndexedIdentifier(final IndexedIdentifier identifiers) {
        for (final Object2IntMap.Entry<MutableString> entry : identifiers.object2IntEntrySet()) {
            index2Id.put(entry.getIntValue(), entry.getKey());
        }
    }

    /** The identifier of the index, or null when none has it. */
    public MutableString getId(final int index) {
        return index2Id.get(index);
    }
}
