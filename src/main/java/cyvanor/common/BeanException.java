package cyvanor.common;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * Exception carrying an error code, able to build its message from any
 * Throwable.
 */
public class BeanException extends Exception
{
    /**
     * Constructors without an explicit code set Errors.FAILED (-1).
     */
    public int m_errorCode;

    /**
     * Creates a BeanException given error message
     *
     * @param errMsg The error message for this exception
     */
    public BeanException(String errMsg)
    {
        super(errMsg);
        m_errorCode = Errors.FAILED;
    }

    /**
     * Creates a BeanException object with error message and error code.
     *
     * @param  errorCode  The exception error code
     * @param  errMsg     The error message associated with the exception
     */
    public BeanException(int errorCode, String errMsg)
    {
        super(errMsg);
        m_errorCode = errorCode;
    }

    /**
     * Creates a BeanException object given any Throwable object
     *
     * @param t The exception thrown
     */
    public BeanException(Throwable t)
    {
        // The message must be built before super() runs, which is why getFullErrorMessage is
        // static.
        super(getFullErrorMessage(t));
        m_errorCode = Errors.FAILED;
    }

    /**
     * Creates a BeanException given error message and a Throwable object
     *
     * @param msg The error message for this exception
     * @param t   The exception
     */
    public BeanException(String msg, Throwable t)
    {
        // For example, "Load failed" and an IOException "disk full" give "Load failed disk full".
        // A null msg gives "null disk full".
        super(msg + " " + getFullErrorMessage(t));
        m_errorCode = Errors.FAILED;
    }

    /**
     * Creates a BeanException given error code, error message and a Throwable object
     *
     * @param errorCode  The exception error code
     * @param msg        The error message for this exception
     * @param t          The exception
     */
    public BeanException(int errorCode, String msg, Throwable t)
    {
        super(msg + " " + getFullErrorMessage(t));
        m_errorCode = errorCode;
    }

    /**
     * Converts an exception to a string. Runtime exceptions include their
     * stack trace.
     *
     * @param t   The exception to be converted
     * @return    The string representation of the exception
     */
    public static String getFullErrorMessage(Throwable t)
    {
        try
        {
            if (t == null)
            {
                return "Unknown error, null pointer given as error exception object.";
            }

            String msg = null;
            // Runtime exceptions yield "Runtime error: " plus the printed stack trace. Other
            // throwables yield only their message.
            if (t instanceof RuntimeException)
            {
                CharArrayWriter chW = new CharArrayWriter();
                PrintWriter writer = new PrintWriter(chW);
                t.printStackTrace(writer);
                msg = "Runtime error: ";

                // add a stack trace
                msg += chW.toString();
            } else
            {
                msg = t.getMessage();
                if (msg == null)
                {
                    msg = "Unknown error";
                }
            }

            return msg;
        } catch (Throwable errorProcessingError)
        {
            return "Unknown system error.";
        }
    }
}
