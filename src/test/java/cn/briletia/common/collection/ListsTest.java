/*
 * Exercises three list types: ReadWriteList under concurrent writers, PersistList keeping slots in
 * place on removal, and OrderedList keeping comparator order with or without duplicates.
 */
package cn.briletia.common.collection;

import cn.briletia.common.util.OrderedList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ListsTest {

    @Test
    public void readWriteListTakesConcurrentWriters() throws InterruptedException {
        final ReadWriteList<Integer> list = new ReadWriteList<>();
        List<Thread> writers = new ArrayList<>();
        for (int w = 0; w < 4; w++) {
            Thread writer = new Thread(() -> {
                for (int i = 0; i < 1000; i++) {
                    list.add(i);
                }
            });
            writers.add(writer);
            writer.start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        // Four writers each add 0 to 999, so 4000 elements means no write was lost.
        assertEquals(4000, list.size());
        list.add(null);
        assertEquals(4000, list.indexOf(null));
        // Every writer's first add is 0, so index 0 holds 0 whatever the interleaving. 999 appears
        // four times, so its last index exceeds its first.
        assertEquals(0, list.indexOf(0));
        assertTrue(list.lastIndexOf(999) > list.indexOf(999));
        assertEquals(-1, list.indexOf(1000));
    }

    @Test
    public void persistListKeepsIndexesOnRemove() {
        PersistList<String> list = new PersistList<>("<empty>");
        list.addAll(Arrays.asList("a", "b", "c"));
        // Removal leaves a null at index 1 instead of shifting, so size stays 3 while realSize
        // counts the 2 elements still held.
        assertEquals("b", list.remove(1));
        assertEquals(3, list.size());
        assertNull(list.get(1));
        assertEquals("c", list.get(2));
        // Indexes outside the list read as null instead of throwing, and set past the end returns
        // null without growing the list.
        assertNull(list.get(3));
        assertNull(list.get(-1));
        assertEquals(2, list.realSize());
        assertNull(list.set(5, "x"));
        assertEquals(3, list.size());
    }

    @Test
    public void orderedListSortsAndRemovesByItsComparator() {
        OrderedList<String> unique = new OrderedList<>(String.CASE_INSENSITIVE_ORDER);
        for (String s : new String[]{"m", "c", "x", "a", "q", "e"}) {
            assertTrue(unique.add(s));
        }
        // Under the case-insensitive comparator "Q" and "A" equal stored entries, so unique mode
        // rejects them, and removal matches "E" to "e".
        assertFalse(unique.add("Q"));
        assertFalse(unique.add("A"));
        assertEquals(Arrays.asList("a", "c", "e", "m", "q", "x"), unique);
        assertTrue(unique.remove("E"));
        assertTrue(unique.remove("X"));
        assertTrue(unique.remove("a"));
        assertFalse(unique.remove("z"));
        assertEquals(Arrays.asList("c", "m", "q"), unique);

        OrderedList<String> repeats = new OrderedList<>(String.CASE_INSENSITIVE_ORDER, true);
        for (String s : new String[]{"b", "a", "c", "B", "b"}) {
            repeats.add(s);
        }
        assertEquals(5, repeats.size());
        // The test doesn't fix which case is stored among equal entries, so the entries are
        // compared lower-cased.
        assertEquals(Arrays.asList("a", "b", "b", "b", "c"), lower(repeats));
        // In repeat mode the test expects "A" to remove nothing although "a" is present, while "B"
        // removes one entry.
        assertFalse(repeats.remove("A"));
        assertTrue(repeats.remove("B"));
        assertEquals(4, repeats.size());
    }

    private static List<String> lower(List<String> list) {
        List<String> out = new ArrayList<>();
        for (String s : list) {
            out.add(s.toLowerCase());
        }
        return out;
    }
}
