/*
 * Holds a signed-in user's name, origin, language, session id, theme and roles as a serializable
 * value. Roles arrive as one string that setRoles splits into an array, and containsRole compares
 * each entry with a role's toString.
 */
package com.pelvora.pelvora4.wa.types;

import com.pelvora.pelvora4.types.RoleModel;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class stores logged user data in internal object.
 */
public class LoggedUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Returns only the name, which is null after the protected constructor.
     */
    @Override
    public String toString() {
        return name;
    }

    private String name;
    private String from;
    /**
     * Leaves every field null, roles included; the public constructors always set roles through
     * setRoles.
     */
    protected LoggedUser() {
    }

    public LoggedUser(String user_name) {
        this(user_name, null);
    }

    public LoggedUser(String user_name, String roleList) {
        name = user_name;
        setRoles(roleList);
    }

    public String getName() {
        return name;
    }

    public void setFrom(String f) {
        from = f;
    }

    public String getFrom() {
        return from;
    }

    private String language;
    public void setLanguage(String languageStr) {
        language = languageStr;
    }
    public String getLanguage() {
        return language;
    }

    private String[] roles;

    /**
     * Each space, comma or semicolon is its own separator, so "admin, user" gives ["admin", "",
     * "user"]; null gives an empty array.
     */
    public void setRoles(String rolesBySpaceCommasOrWhatever) {
        if (rolesBySpaceCommasOrWhatever != null) {
            roles = rolesBySpaceCommasOrWhatever.split("[ ,;]");
        } else
            roles = new String[0];
    }

    /**
     * Returns the bracketed array form, e.g. "[admin, user]", not the original string.
     */
    public String getRoles() {
        return Arrays.toString(roles);
    }

    private String session_id;

    public void setSession_id(String session_id_val) {
        session_id = session_id_val;
    }

    public String getSession_id() {
        return session_id;
    }

    public boolean containsRole(RoleModel.Role r) {
        // The match below is exact and case-sensitive.
        if (r == null) {
            return false;
        }
        for (String rola : roles) {
            if (rola.equals(r.toString())) {
                return true;
            }
        }
        return false;
    }

    private String theme;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

}
