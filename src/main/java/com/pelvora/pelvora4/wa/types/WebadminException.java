/*
 * An exception that is passed over GWT RPC and carries a numeric code, an optional Cause and a
 * text trace of a wrapped exception. Cause pairs each code with a localized message.
 * getWebadminCause fills in the cause from the code when only a code was stored.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.pelvora.pelvora4.types.PelvoraException;

public class WebadminException
    extends PelvoraException
    implements IsSerializable
{
    private static final long serialVersionUID = 3730884219125346939L;

    /**
     * Serializable so RPC can send it. The codes here are what getWebadminCause matches stored
     * codes against.
     */
    public enum Cause
        implements IsSerializable
    {
        UNDEFINED(0),
        SERVER_TIMEOUT(1),
        SESSION_EXPIRED(2),
        SESSION_NOTFOUND(3),
        SESSION_TAMPERED(4),
        NO_PERMISSIONS(5),
        ACCESS_RESTRICTION(6),
        /**
         * -1 is the only negative code. Like any code without a case of its own, it falls to the
         * default message.
         */
        UNKNOWN(-1);

        Cause(int c)
        {
            code = c;
        }

        private int code = 0;

        /**
         * The text is looked up only when asked for (in the browser), so the server can load the enum.
         */
        public String getCauseMessage()
        {
            switch (this)
            {
                case UNDEFINED: return Resources.MSG.exception_undefined();
                case SERVER_TIMEOUT: return Resources.MSG.exception_serverTimeout();
                case SESSION_EXPIRED: return Resources.MSG.exception_sessionExpired();
                case SESSION_NOTFOUND: return Resources.MSG.exception_sessionNotFound();
                case SESSION_TAMPERED: return Resources.MSG.exception_sessionModified();
                case NO_PERMISSIONS: return Resources.MSG.exception_noPermissions();
                case ACCESS_RESTRICTION: return Resources.MSG.exception_notAllowedLogin();
                default: return Resources.MSG.exception_unknown();
            }
        }

        public int getCauseCode()
        {
            return code;
        }
    }

    private int code = 0;
    private Cause cause;
    /**
     * The text form of the wrapped exception, a blank line, then one stack frame per line.
     */
    public String trace = "";

    /**
     * Leaves code 0, so getWebadminCause resolves it to UNDEFINED.
     */
    public WebadminException()
    {
        super();
    }

    public WebadminException(Cause ca)
    {
        super();
        cause = ca;
        code = ca.getCauseCode();
    }

    public WebadminException(Exception ex)
    {
        // Code 1 resolves to SERVER_TIMEOUT in getWebadminCause unless a cause is also given.
        code = 1;
        trace = ex.toString() + "\n\n";
        StackTraceElement[] ste = ex.getStackTrace();
        for (int i = 0; i < ste.length; i++)
        {
            trace += ste[i].toString() + "\n";
        }
    }

    public WebadminException(Exception ex, Cause ca)
    {
        this(ex);
        cause = ca;
        code = ca.getCauseCode();
    }

    /**
     * Resolves the cause lazily and caches it. The first cause whose code matches is used, and a
     * code with no match gives UNDEFINED.
     */
    public Cause getWebadminCause()
    {
        if (cause == null)
        {
            cause = Cause.UNDEFINED;

            for (Cause c : Cause.values())
            {
                if (c.getCauseCode() == code)
                {
                    cause = c;
                    break;
                }
            }
        }

        return cause;
    }
}
