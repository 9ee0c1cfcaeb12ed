/*
 * Keeps one date format for the whole JVM in static state, taken from a binder holding a
 * LOAD_USER_LOCALIZATION answer. loadLocaleConfig validates the format before storing it.
 * LWLocaleUtils reads it through getDateFormat, and only a stored format lets localization happen.
 */
package cyvanor.data;

import cyvanor.common.BeanException;

import java.text.SimpleDateFormat;

/**
Holds the user's locale settings, read from the server's answer to the
LOAD_USER_LOCALIZATION service. Until they are loaded, binders are not
localized.
 */
public class LocaleLoader
{
    /** Local value of that answer holding the user's date display format, a SimpleDateFormat pattern. */
    public static final String DATE_FORMAT_KEY = "UserDateFormat";

    /**
     * Shared by every binder and bean in the JVM, with no reset method; null means nothing has
     * been loaded yet.
     */
    protected static String s_dateFormat = null;

    public static boolean isLoaded()
    {
      return( s_dateFormat != null );
    }

    /**
    Takes the user's date format from the binder's local data. A missing or
    invalid format throws and leaves the settings as they were.
     */
    public static void loadLocaleConfig( LWDataBinder binder )
      throws BeanException
    {
      String format = binder.getLocal( DATE_FORMAT_KEY );
      // An empty value counts as missing.
      if( format == null || format.length() == 0 )
      {
        throw new BeanException( "The server's answer has no '" + DATE_FORMAT_KEY + "'." );
      }
      try
      {
        // The object is built only to let SimpleDateFormat reject a bad pattern with
        // IllegalArgumentException; it is then discarded.
        new SimpleDateFormat( format );
      }
      catch( IllegalArgumentException e )
      {
        throw new BeanException( "The date format '" + format + "' is not valid. " + e.getMessage() );
      }
      s_dateFormat = format;
    }

    /** The loaded date format, or null before loading. */
    public static String getDateFormat()
    {
      return( s_dateFormat );
    }
}
