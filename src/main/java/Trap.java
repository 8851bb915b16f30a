/*
 * Implements a marker animation tied to an owner Animation. activate starts group 1, which only
 * paintIdle draws, or group 2, which paint draws at the owner's X. Finishing the animation returns
 * it to group 0, which neither animates nor draws.
 */
import javax.microedition.lcdui.Graphics;

public class Trap extends Animation
{
    public static int[]     markerFrames;
    public static byte[]    markerFrameData;
    public Animation        owner;

    /** Creates a new instance of Trap */
    public Trap()
    {
        frames = markerFrames;
        frameData = markerFrameData;
        // MainCanvas.spriteSets must be loaded before any Trap is constructed.
        sheet = MainCanvas.spriteSets[8];
    }

    public void reset()
    {
        group = 0;
    }

    public void activate( int group, Animation owner )
    {
        this.owner = owner;

        // Group 1 plays in direction 0 and group 2 in direction 1; any other value leaves the
        // group unchanged but still replaces owner.
        switch( group )
        {
            case 1:
                super.setGroup( group, 0 );
                break;
            case 2:
                super.setGroup( group, 1 );
                break;
        }
    }

    public void nextFrame()
    {
        if ( group == 0 )
            return;

        super.nextFrame();

        if ( done == true )
        {
            group = 0;
        }
    }

    public void paint( Graphics g )
    {
        if ( group != 2 )
            return;
        
        // Only X follows the owner, and it is copied on every paint, so Y stays wherever it was
        // set.
        posX = owner.posX;
        super.paint( g );
    }

    public void paintIdle( Graphics g )
    {
        if ( group != 1 )
            return;
        super.paint( g );
    }
}
