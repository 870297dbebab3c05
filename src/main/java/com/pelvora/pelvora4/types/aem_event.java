/*
 * Event record of public fields with a short text form; the three-argument constructor leaves when
 * null and element_id 0.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * Класс для регистрации событий.
 */
public class aem_event implements Serializable {
    private static final long serialVersionUID = -6411530162820767310L;
    public Date when;
    public String key;
    public String owner;
    public String message;
    public int element_id;

    public aem_event() {

    }


    public aem_event(String key, String owner, String message) {
        this.when = null;
        this.key = key;
        this.owner = owner;
        this.message = message;
        this.element_id = 0;
    }

    /**
     * Example: key "k", owner "o", message "m" gives "key=k, owner=o, msg='m'"; when and
     * element_id are not printed.
     */
    public String toString() {
        return "key=" + key + ", owner=" + owner + ", msg=\'" + message + "\'";
    }
}
