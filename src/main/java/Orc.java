/**
 * Models an enemy that is driven once per frame by nextFrame. It first decides whether it is
 * engaged with the player, using vertical alignment, distance, a recent sighting, facing with a
 * wall line-of-sight scan, or a nearby dying orc. It then either advances an attack or death
 * animation, or picks the next group through chooseAttack or idle. setGroup wraps the base class
 * to pick the direction and to record attack and rest ticks. The constructor copies the static
 * sprite data and world.player, so both must exist beforehand, and respawn restores position,
 * timers and floor bounds from the spawn fields.
 */
public class Orc extends Animation
{
    public static ImageSet  orcSheet;
    public static int[]     orcFrames;
    public static byte[]    orcFrameData;
    public PlayerActor      hero;
    public boolean          melee;
    public int              startDirection;
    public int              minX;
    public int              maxX;
    public int              lastRestTick;
    public int              restTicks;
    public int              lastAttackTick;
    public int              cooldownTicks;
    public boolean          engaged;
    public boolean          alerted;
    public int              tick;
    public int              lastSeenTick;
    public int              spawnX;
    public int              spawnY;
    public short            leftBound;
    public short            rightBound;

    /** Creates a new instance of Orc */
    public Orc()
    {
        super.sheet = orcSheet;
        super.frames = orcFrames;
        frameData = orcFrameData;
        hero = MainCanvas.world.player;
    }

    public void setGroup( int group, int dir )
    {
        // For groups 0, 7 and 8 the dir argument is replaced, so setGroup(7, -1) on a non-melee
        // orc calls super.setGroup(7, 1).
        if ( group == 0 || group == 7 || group == 8 )
        {
            dir = ( melee == true ) ? 0 : 1;
        }

        // Asking for group 2 while already in group 2 advances one frame instead of restarting the
        // animation, so calling it every tick keeps the walk running.
        if ( group == 2 && super.group == 2 )
        {
            super.nextFrame();
            return;
        }

        if ( group == 7 )
        {
            // idle measures tick - lastRestTick against restTicks to decide when to turn around.
            lastRestTick = tick;
        }

        if ( group == 3 || group == 4 || group == 5 )
        {
            // The cooldown test in nextFrame counts from this tick.
            lastAttackTick = tick;
        }
        super.setGroup( group, dir );
    }

    public void respawn()
    {
        super.posX = spawnX;
        super.posY = spawnY;
        this.flip = startDirection;
        // -20 is the value nextFrame tests to allow a first attack without cooldown. With tick at
        // 0, the gap of 20 from lastSeenTick is not under 10, so the recent-sighting shortcut
        // starts off.
        lastAttackTick = - 20;
        lastSeenTick = - 20;
        engaged = false;
        tick = 0;

        // floorBounds holds three entries per floor, with the left and right bounds at offsets 1
        // and 2. Floor 2 reads indexes 7 and 8.
        leftBound = MainCanvas.world.floorBounds[( this.floorIndex * 3 ) + 1];
        rightBound = MainCanvas.world.floorBounds[( this.floorIndex * 3 ) + 2];

        this.setGroup( 0, - 1 );
    }

    /**
     * Becomes engaged if a dying orc (group 6) on the same floor is under 40 px away.
     */
    public void alertAllies()
    {
        Orc[]   others = MainCanvas.world.mobs;
        int     count = MainCanvas.world.mobCount;

        for ( int i = 0; i < count; i++ )
        {
            Animation   actor = others[i];

            if ( actor.group == 6 && ( actor.floorIndex == this.floorIndex || actor == this ) )
            {
                int dist = actor.posX - super.posX;
                dist = (( dist < 0 ) ? -dist : dist);

                if ( dist < 40 )
                {
                    engaged = true;
                    lastSeenTick = tick;
                    return;
                }
            }
        }
    }

    public void nextFrame()
    {
        // Group 8 returns before tick increments, so the orc no longer animates or thinks.
        if ( super.group == 8 )
            return;

        // While the hero is in group 22 or 23, every orc freezes, including tick, so cooldowns and
        // rest timers do not advance.
        if ( hero.group == 22 || hero.group == 23 )
            return;

        // per-frame AI logic
        tick++;

        int     dist = hero.posX - this.posX;
        dist = (( dist < 0 ) ? -dist : dist);

        // The previous state is kept so that the particle below spawns only when engagement
        // begins.
        boolean wasEngaged = this.engaged;
        // engaged mode
        engaged = false;

        if ( this.alerted == true && this.melee == false )
        {
            engaged = true;
        }else
        // check for alignment
        if ( hero.group != 21 && super.posY >= (hero.posY - 16) && super.posY - 20 <= hero.posY )
        {
            if ( dist <= 3 )
            {
                this.lastSeenTick = tick;
                engaged = true;
            }else
            // check distance
            if ( dist <= 0x94 )
            {
                // A sighting within the last 10 ticks keeps the orc engaged without the facing or
                // wall test, and refreshing lastSeenTick lets this persist while the hero stays
                // aligned and within 0x94 (148) px.
                if ( ( tick - this.lastSeenTick ) < 10 )
                {
                    engaged = true;
                    this.lastSeenTick = tick;
                }else
                // check if facing the hero
                if ( (( hero.posX >= this.posX && this.flip == 0 ) ) || (( hero.posX <= this.posX && this.flip == 1 )) )
                {
                    int     y1 = super.posY - 15;
                    int     x1 = this.posX;
                    int     x2 = hero.posX;

                    // x1 and x2 are ordered so the wall test works whichever side the hero is on.
                    if ( hero.posX < this.posX )
                    {
                        x1 = hero.posX;
                        x2 = this.posX;
                    }

                    // Each wall has four entries: X at offset 0 and a Y range at offsets 1-2.
                    // One whose X lies between orc and hero at eye height (15 above the feet)
                    // blocks sight.
                    short[] coords = MainCanvas.world.wallBounds;
                    int     count = MainCanvas.world.wallCount;
                    int     i;
                    for ( i = 0; i < count; i++ )
                    {
                        if ( ( y1 >= coords[( i * 4 ) + 1] && y1 <= coords[( i * 4 ) + 2] ) && ( x1 <= coords[( i * 4 ) + 0] && coords[( i * 4 ) + 0] <= x2 ) )
                        {
                            break;
                        }
                    }

                    // The loop ran to the end only if no wall blocked the line.
                    if ( i == count )
                    {
                        engaged = true;
                        this.lastSeenTick = tick;
                    }
                }
            }
        }
        if ( wasEngaged == false && engaged == true )
        {
            // Spawned once, 40 px above the orc's feet, on the tick engagement begins.
            MainCanvas.world.spawnParticle( this.posX, super.posY - 40, 2, this );
        }

        switch( this.group )
        {
            case 4:
            case 3:
                super.nextFrame();
                // Damage is applied on every frame from frame 6 of group 3 or frame 3 of group 4,
                // while the hero is within 37 px and aligned. Group 3 spares a hero in group 11 or
                // 24.
                if ( dist <= 37 && ( super.posY >= (hero.posY - 16) && super.posY - 20 <= hero.posY ) )
                {
                    if ( this.group == 3 && this.frameNo >= 6 )
                    {
                        if ( hero.group != 11 && hero.group != 24 )
                        {
                            hero.takeDamage( this.posX, 1 );
                        }
                    }else
                    if ( this.group == 4 && this.frameNo >= 3 )
                    {
                        hero.takeDamage( this.posX, 1 );
                    }
                }
                if ( this.done == true )
                {
                    // Refreshing lastSeenTick lets the orc stay engaged for up to 10 more ticks
                    // without the facing check.
                    lastSeenTick = tick;
                    this.setGroup( 0, - 1 );
                }
                return;
            case 5:
                super.nextFrame();
                // The shot leaves 22 px above the feet in the facing direction, and only while the
                // animation has not finished.
                if ( this.frameNo == 9 && this.done == false )
                {
                    MainCanvas.world.addShot( this.posX, super.posY - 22, this.flip );
                }
                if ( this.done == true )
                {
                    lastSeenTick = tick;
                    this.setGroup( 0, - 1 );
                }
                return;
            case 6:
                super.nextFrame();
                if ( this.done == true )
                {
                    // Group 6 ends in group 8, which nextFrame skips entirely.
                    this.setGroup( 8, - 1 );
                }
                return;
            default:
                if ( engaged == false )
                {
                    this.alertAllies();
                }

                if ( engaged == false )
                {
                    this.idle();
                    return;
                }
                // flip 0 faces increasing X, so the orc turns whenever the hero is behind it.
                if ( ( ( this.flip == 0 && hero.posX < this.posX ) ) || ( ( this.flip != 0 && hero.posX >= this.posX ) ) )
                {
                    this.flip = 1 - this.flip;
                }
                // The first attack needs a living hero who is not in group 13. After that,
                // cooldownTicks must pass since the last attack. Non-melee orcs only shoot.
                if ( ( hero.health > 0 && hero.group != 13 && this.lastAttackTick == - 20 ) || ( tick - this.lastAttackTick ) >= this.cooldownTicks )
                {
                    if ( melee == false )
                    {
                        this.setGroup( 5, 5 );
                    }else
                    {
                        this.chooseAttack( dist );
                    }
                }

                return;
        }
    }

    public void chooseAttack( int dist )
    {
        // This vertical window (hero.posY - 30 to hero.posY + 20) is wider than the strike window
        // of hero.posY - 20 to hero.posY + 20, so an orc between the two only stands in group 0.
        if ( super.posY < (hero.posY - 30) || super.posY > (hero.posY + 20) )
            return;
        // A strike needs the hero within 37 px and no blocking item; a hero in group 11 draws
        // group 4 instead of group 3.
        if ( dist <= 37 && isPathBlocked() == false )
        {
            if ( super.posY >= (hero.posY - 20) && super.posY - 20 <= hero.posY )
            {
                if ( ( hero.group != 11 ) )
                {
                    this.setGroup( 3, 3 );
                }else
                {
                    this.setGroup( 4, 4 );
                }
            }else
            {
                this.setGroup( 0, - 1 );
            }
        }else
        if ( ( ( this.flip == 0 && this.posX < (this.rightBound - 25) ) ) || ( ( this.flip == 1 && this.posX > (this.leftBound + 0xa) ) ) )
        {
            this.setGroup( 2, 2 );
        }else
        {
            this.setGroup( 0, - 1 );
        }
    }

    public boolean isPathBlocked()
    {
        Critter[]   items = MainCanvas.world.visibleItems;
        int         count = MainCanvas.world.visibleItemCount;

        for ( int i = 0; i < count; i++ )
        {
            Animation   item = items[i];

            // Only group 1 items at exactly the orc's posY count, and each spans 4 px either side.
            // With the orc at 100, the hero at 60 and an item at 62: 60 <= 66 and 100 >= 58, so
            // the path is blocked.
            if ( item.group == 1 && item.posY == super.posY )
            {
                int x1;
                int x2;
                if ( hero.posX <= this.posX )
                {
                    x1 = hero.posX;
                    x2 = this.posX;
                }else
                {
                    x1 = this.posX;
                    x2 = hero.posX;
                }

                if ( x1 <= ( item.posX + 4 ) && x2 >= ( item.posX - 4 ) )
                    return true;
            }
        }
        return false;
    }

    public void idle()
    {
        if ( this.group == 7 )
        {
            // restTicks 0 keeps the orc in group 7 until it is engaged. Otherwise it turns around
            // after more than restTicks ticks, so the patrol alternates direction.
            if ( restTicks == 0 )
                return;
            if ( tick - lastRestTick <= restTicks )
                return;

            flip = 1 - flip;
            this.setGroup( 0, - 1 );
            return;
        }

        // Non-melee orcs never patrol and stay in group 7.
        if ( melee == false )
        {
            this.setGroup( 7, - 1 );
            return;
        }

        if ( flip == 0 )
        {
            // Patrol stops at maxX, or 10 px before the floor's end, whichever comes first.
            if ( posX >= maxX || posX >= (rightBound - 10) )
            {
                this.setGroup( 7, - 1 );
            }else
            {
                this.setGroup( 2, 2 );
            }
        }else
        {
            if ( posX <= minX || posX <= (leftBound + 10) )
            {
                this.setGroup( 7, - 1 );
            }else
            {
                this.setGroup( 2, 2 );
            }
        }
    }

    public void onHit()
    {
        // A dying or dead orc ignores further hits, so the sound and hero.attacked fire once.
        if ( group == 6 || group == 8 )
        {
            return;
        }
        // orc death sound
        MainCanvas.soundPlayer.play( 10 );
        hero.attacked = true;
        this.setGroup( 6, 6 );
    }
}
