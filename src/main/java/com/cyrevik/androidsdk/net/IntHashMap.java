/*
 * Keeps int pairs in parallel arrays with linear probing. The table length stays a power of two so
 * slot can mask the hash, and put doubles the table and reinserts each key before the count would
 * pass length times loadFactor. A stored value of -1 reads the same as a missing key.
 */
package com.cyrevik.androidsdk.net;

import java.util.Arrays;

/**
 * Open-addressing hash map from int keys to int values; find gives -1 for an absent key.
 */
public class IntHashMap {
    private final float loadFactor;
    private int[] keys;
    private int[] values;
    private boolean[] used;
    private int size;

    public IntHashMap(int capacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int slots = 2;
        // Picks the smallest power of two, at least 2, whose load limit covers capacity plus one:
        // capacity 10 at 0.75 gives 16, because 8 slots allow only 6.
        while (slots * loadFactor < capacity + 1) {
            slots *= 2;
        }
        keys = new int[slots];
        values = new int[slots];
        used = new boolean[slots];
    }

    private int slot(int key) {
        int mask = keys.length - 1;
        int i = (key * 0x9E3779B9) >>> 16 & mask;
        // Stops at the key's own slot or at the first free one, which is where put inserts.
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        return i;
    }

    public void put(int key, int value) {
        int i = slot(key);
        if (!used[i]) {
            if (size + 1 > keys.length * loadFactor) {
                grow();
                // The slot is searched again, because growing moved every key.
                i = slot(key);
            }
            used[i] = true;
            keys[i] = key;
            size++;
        }
        values[i] = value;
    }

    public int find(int key) {
        int i = slot(key);
        return used[i] ? values[i] : -1;
    }

    private void grow() {
        int[] oldKeys = keys, oldValues = values;
        boolean[] oldUsed = used;
        keys = new int[oldKeys.length * 2];
        values = new int[keys.length];
        used = new boolean[keys.length];
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                int j = slot(oldKeys[i]);
                used[j] = true;
                keys[j] = oldKeys[i];
                values[j] = oldValues[i];
            }
        }
    }
}
