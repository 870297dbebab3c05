package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.pelvora.pelvora4.types.PelvoraException;

public class WebadminException
    extends PelvoraException
    implements IsSerializable
{
    private static final long serialVersionUID = 3730884219125346939L;

    /**
     * The numeric codes let a cause be recovered from code alone after serialization.
     */
    public enum Cause
        implements IsSerializable
    {
        UNDEFINED(0, Resources.MSG.exception_undefined()),
        SERVER_TIMEOUT(1, Resources.MSG.exception_serverTimeout()),
        SESSION_EXPIRED(2, Resources.MSG.exception_sessionExpired()),
        SESSION_NOTFOUND(3, Resources.MSG.exception_sessionNotFound()),
        SESSION_TAMPERED(4, Resources.MSG.exception_sessionModified()),
        NO_PERMISSIONS(5, Resources.MSG.exception_noPermissions()),
        ACCESS_RESTRICTION(6, Resources.MSG.exception_notAllowedLogin()),
        UNKNOWN(-1, Resources.MSG.exception_unknown());

        Cause(int c, String x)
        {
            code = c;
            msg = x;
        }

        private String msg = "";
        private int code = 0;

        public String getCauseMessage()
        {
            return msg;
        }

        public int getCauseCode()
        {
            return code;
        }
    }

    private int code = 0;
    private Cause cause;
    public String trace = "";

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
        // Code 1 matches SERVER_TIMEOUT, so a wrapped exception with no cause maps to it.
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
     * Resolves the cause lazily from code, falling back to UNDEFINED when no cause matches.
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
