/*
 * Serves as the application entry point. On the first start it builds one shared MainCanvas with a
 * locale index, shows its logo, runs it on its own thread and makes it the current display. Later
 * starts only forward showNotify, and pausing forwards hideNotify. The locale comes from the
 * Force-Locale application property, then the device's microedition.locale, and otherwise falls
 * back to index 0.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static MainCanvas canvas = null;
    public static CMIDlet instance;
    /**
     * The position in this array is the locale number given to MainCanvas, so the order matters,
     * and the fallback 0 selects "en".
     */
    private String[] locales = { "en", "de", "es", "fr", "it" };
    /** Creates a new instance of CMIDlet */
    public CMIDlet()
    {
        super();
        System.gc();
        instance = this;
    }
    
    public void startApp()
    {
        // startApp runs again after a pause, and the canvas is static, so a resume reuses it and
        // does not start a second thread.
        if ( canvas == null )
        {
            canvas = new MainCanvas( detectLocale() );
            canvas.showLogo();
            (new Thread( canvas )).start();
            Display.getDisplay( this ).setCurrent( canvas );
        }else
        {
            canvas.showNotify();
        }
    }

    public int detectLocale()
    {
        int     retval = -1;
        String  tmp = getAppProperty( "Force-Locale" );

        if ( tmp != null )
        {
            retval = parseLocale( tmp );
        }

        if ( retval == -1 )
        {
            try
            {
                // The catch covers a null property, where toLowerCase throws, and values shorter
                // than two characters, where substring throws; both leave retval at -1.
                retval = parseLocale( System.getProperty("microedition.locale") );
            }catch ( java.lang.Exception e ) { }
            if ( retval == -1 )
            {
                retval = 0;
            }
        }
        return retval;
    }

    private int parseLocale( String str_locale )
    {
        // Only the first two characters are compared, so "FR_ca" gives "fr" and returns 3.
        String  locale = str_locale.toLowerCase().substring( 0, 2 );

        for( int i=0; i<locales.length; i++ )
        {
            if ( locale.equals( locales[i] ) )
            {
                return i;
            }
        }
        return -1;
    }

    public void pauseApp()
    {
        canvas.hideNotify();
        notifyPaused();
    }

    public void destroyApp( boolean unconditional )
    {
        Display.getDisplay( this ).setCurrent( null );
        notifyDestroyed();
    }
}
