/*
 * Loads every clip in soundFiles into a realized Player at construction, and the array index
 * serves as the sound id given to play. Only one clip is tracked as playing: play stops it first
 * and is gated by MainCanvas.soundOn, while vibrate is gated by vibrationOn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
    /**
     * The null entry makes getMimeType throw in the constructor; the exception is caught and
     * logged, and its player slot stays null, which play skips.
     */
    private static final String[]   soundFiles =
    {
        "/lotr.mid",
        "/foundations.mid",
        "/hobbit.mid",
        "/confirm.mid",
        "/potion.mid",
        "/barrel.amr",
        null,
        "/hit.amr",
        "/die.amr",
        "/invisible.mid",
        "/die_orc.amr",
        "/gate.amr"
    };
    private Player[]    players = new Player[ soundFiles.length ];
    /**
     * This is static and therefore shared by all instances; -1 means no clip is tracked.
     */
    private static int  currentSound = -1;

    /** Creates a new instance of SoundManager */
    public SoundManager()
    {
        for( int i=0; i < players.length; i++ )
        {
            try
            {
                InputStream inputStream = getClass().getResourceAsStream( soundFiles[i] );

                players[i] = Manager.createPlayer( inputStream, getMimeType( i ) );
                players[i].realize();
            }catch( Exception e )
            {
                System.out.println( "Couldnt load sound " + i + ": " + soundFiles[i] );
                e.printStackTrace();
            }
        }
    }

    private String getMimeType( int index )
    {
        // Takes the last three characters, so "/hit.amr" gives "amr" and "audio/amr"; an unmatched
        // extension yields a null content type.
        String  extension = soundFiles[index].substring( soundFiles[index].length() - 3, soundFiles[index].length() );
        String  retval = null;

        if ( extension.compareTo( "wav" ) == 0 )
        {
            retval = "audio/x-wav";
        }else
        if ( extension.compareTo( "mid" ) == 0 )
        {
            retval = "audio/midi";
        }else
        if ( extension.compareTo( "amr" ) == 0 )
        {
            retval = "audio/amr";
        }

        return retval;
    }

    public void  play( int index )
    {
        // Only indexes that are too high are filtered, and a negative index throws
        // ArrayIndexOutOfBoundsException.
        if ( (MainCanvas.soundOn == false) || index >= players.length || players[index] == null )
            return;
        else
            stop();

        try
        {
            players[index].start();
            // Set only once start() succeeds. A failure leaves the -1 that stop set.
            currentSound = index;
        }catch ( java.lang.Exception e )
        {
        }
    }

    public void  stop()
    {
        if ( currentSound != -1 )
        {
            try
            {
                players[currentSound].stop();
                // If stop throws, currentSound keeps its index.
                currentSound = -1;
            }catch ( java.lang.Exception e ) { }
        }
    }

    public void release()
    {
    }

    public void vibrate()
    {
        if ( MainCanvas.vibrationOn == false )
            return;

        // Vibrates for 400 milliseconds.
        Display.getDisplay( CMIDlet.instance ).vibrate( 400 );
    }
}
