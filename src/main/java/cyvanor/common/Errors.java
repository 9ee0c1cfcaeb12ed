package cyvanor.common;

/**
 * Common status codes.
 */
public class Errors
{
     /**
      * The operation was successful.
      */
    public final static int SUCCESS          =  0;

    /**
     * The operation was unsuccessful.
     */
    public final static int FAILED           = -1;


}
