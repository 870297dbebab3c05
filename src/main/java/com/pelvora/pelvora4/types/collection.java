/*
 * Insertion-ordered map of obj4 elements that also issues ids for new ones. Most elements are
 * keyed by their integer id, while obj4_unidata elements are keyed by a string joined from mod
 * name, mod key and attribute name; create assigns an id and then inserts.
 */
package com.pelvora.pelvora4.types;

import java.util.LinkedHashMap;

/**
 * Коллекция объектов с возможностью добавления новых и генерации идентификаторов.
 */
public class collection<E extends obj4> extends LinkedHashMap<Object, E> {
    private static final long serialVersionUID = -6911315684573869934L;

    public static final String svnRevision = "$Rev: 265 $";

    public collection() {
        // Starts with a capacity of 100.
        super(100);
    }

    private int last_given_spare_id = 0;
    public int number_of_elements;

    /**
     * The int is boxed to Integer, so this finds id-keyed elements but never the string-keyed
     * obj4_unidata ones.
     */
    public E getById(int id) {
        return this.get(id);
    }

    /**
     * Scans all values for the highest id and returns one past it, or one past the last id issued
     * if that is higher. Ids 1 and 5 give 6; a second call with no insert gives 7; an empty map
     * gives 1.
     */
    public synchronized int getNextSpareId() {
        int max_id = -1;
        for (obj4 obj : this.values()) {
            if (obj.getId() > max_id) {
                max_id = obj.getId();
            }
        }
        if (max_id < last_given_spare_id) {
            last_given_spare_id++;
        } else {
            last_given_spare_id = max_id + 1;
        }
        return last_given_spare_id;
    }

    public void add(E c) {
        this.put(getKey(c), c);
    }

    /**
     * Null parts are skipped and the rest joined without separators, e.g. "paysystem", "qiwi" and
     * "id" give "paysystemqiwiid".
     */
    public Object getKey(obj4 obj) {
        if (obj instanceof obj4_unidata) {
            obj4_unidata u = (obj4_unidata) obj;
            String key = (u.getMod_name()!=null) ? u.getMod_name() : "";
            if (u.getMod_key()!=null) key += u.getMod_key();
            if (u.getAttribute_name()!=null) key+=u.getAttribute_name();
            return key;
        } else {
            return obj.getId();
        }
    }

    public void create(E c) {
        c.setId(getNextSpareId());
        add(c);
    }
}
