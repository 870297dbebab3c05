/*
 * Alarm record of public fields. The keyed constructors stamp raised with the current time and set
 * autoclear (0 by default), while cleared and who_cleared stay null.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * Описание тревоги.
 */
public class aem_alarm implements Serializable {
    private static final long serialVersionUID = -283852473433204871L;
    public long id;
    public Date raised;
    public Date cleared;
    public String key;
    public int severity;
    public String message;
    public int autoclear;
    public String who_cleared;

    /**
     * Leaves every field at its default, including a null raised time.
     */
    public aem_alarm() {

    }

    public aem_alarm(String key, String message, int severity) {
        this(key, message, severity, 0);
    }

    public aem_alarm(String key, String message, int severity, int autoclear) {
        this.raised = new Date();
        this.key = key;
        this.message = message;
        this.severity = severity;
        this.autoclear = autoclear;
    }
}
