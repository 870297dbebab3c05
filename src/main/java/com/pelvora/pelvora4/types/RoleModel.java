/*
 * Keeps a static table of the four roles with descriptions and converts comma-separated role
 * strings to item lists and back. The constructor, run through init, fills the shared map; parse
 * needs that done first or it matches nothing. validate normalises a string by parsing and
 * rebuilding it.
 */
package com.pelvora.pelvora4.types;

import java.util.HashMap;
import java.util.Vector;

/**
 * Ролевая модель пользователей.
 */
public final class RoleModel {
    public static enum Role {
        SystemAdmin, Operator, Accountant, ViewOnly
    }

    public static class item {
        private Role code;
        private String description;

        /**
         * Package-private, so items are created only inside this package.
         */
        item(Role code, String description) {
            this.code = code;
            this.description = description;
        }

        public Role getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public String toString() {
            return "" + code + ",'" + description + "'";
        }
    };

    /**
     * Shared mutable map; each new RoleModel re-puts the same four entries, replacing the earlier
     * ones.
     */
    public static HashMap<Role, item> available_items = new HashMap<Role, item>();

    public static void init() {
        new RoleModel();
    }

    public RoleModel() {
        available_items.put(Role.SystemAdmin, new item(Role.SystemAdmin, "PELVORA System Administration"));
        available_items.put(Role.Operator, new item(Role.Operator, "Modify Elements"));
        available_items.put(Role.Accountant, new item(Role.Accountant, "Modify Account Balance"));
        available_items.put(Role.ViewOnly, new item(Role.ViewOnly, "View Settings"));
    }

    public static String validate(String value) {
        return construct(parse(value));
    }

    /**
     * Tokens are compared case-insensitively but not trimmed, so " Operator" is dropped. Unknown
     * tokens are skipped and duplicates kept: validate("viewonly,operator,bogus") gives
     * "ViewOnly,Operator". An empty string gives "", and a null value throws at split.
     */
    public static Vector<item> parse(String value) {
        Vector<item> res = new Vector<item>();

        for (String t : value.split(",")) {
            for (item x : available_items.values()) {
                if (x.getCode().toString().equalsIgnoreCase(t))
                    res.add(x);
            }
        }
        return res;
    }

    public static String construct(Vector<item> ni) {
        StringBuffer j = new StringBuffer();

        for (item k : ni) {
            if (j.length() > 0) j.append(",");
            // Appends the enum constant name, so output uses canonical casing.
            j.append(k.code);
        }
        return j.toString();
    }
}
