/*
 * Combines two ChannelGroup instances into one ChannelMap. Entries of the first group contribute
 * their stored values directly, while entries of the second group have their channel values
 * converted by ChannelConverter. Both lists are joined in that order, turned into a map and handed
 * to ChannelMap's builder.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ChannelMerger {
    public static final ChannelMap merge(ChannelGroup first, ChannelGroup second) {
        boolean allowOnlyDecreasingTimestamps = false;
        // getClass() on each argument throws NullPointerException for a null group before any list
        // is built.
        first.getClass();
        second.getClass();
        first.getEntries().size();
        second.getEntries().size();
        ChannelMap.Companion companion = ChannelMap.COMPANION;
        List entries = first.getEntries();
        entries.getClass();
        Iterable entries1 = (Iterable) entries;
        // Capacity comes from CollectionUtils.sizeOrDefault with a fallback of 10.
        Collection destination = new ArrayList(CollectionUtils.sizeOrDefault(entries1, 10));
        Iterator iterator = entries1.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            destination.add(((ChannelEntry) value).getValue());
        }
        List entries2 = ((List) second.getEntries());
        entries2.getClass();
        Collection destination2 = (Collection) new ArrayList(CollectionUtils.sizeOrDefault(((Iterable) entries2), 10));
        Iterator iterator1 = ((Iterable) entries2).iterator();
        while (iterator1.hasNext()) {
            ChannelValue value1 = ((ChannelEntry) iterator1.next()).getChannelValue();
            value1.getClass();
            destination2.add(ChannelConverter.convert(value1));
        }
        // Second-group values follow first-group ones in the sequence given to MapUtils.toMap;
        // allowOnlyDecreasingTimestamps is passed as false.
        return ChannelMap.Companion.buildWithDefaults(companion, MapUtils.toMap(CollectionOps.plus(destination, ((Iterable) destination2))), allowOnlyDecreasingTimestamps, 2, null);
    }
}
