import javax.microedition.lcdui.Graphics;

/**
 * Collectible item: coins, containers, barriers and other level objects.
 */
public class Critter extends Animation {
    
    /**
     * Shared animation data. It must be set before any Critter is built, since the constructor
     * copies the references.
     */
    public static int[] itemFrames;
    public static byte[] itemFrameData;
    public int itemIndex; // linked item index or wall index depending on actor type
    
    public Critter() {
        // Animation data shared by all items
        frames = itemFrames;
        frameData = itemFrameData;
    }

	@Override
    public void setGroup(int group, int frame) {
        // For a barrier itemIndex is a wall index. Group 6 spans the wall from posY-59 to
        // posY+1, so posY 200 gives 141..201. Group 13 zeroes it so shots pass.
        if (group == 6) {
            MainCanvas.world.wallBounds[itemIndex * 4 + 1] = (short) (posY - 59);
            MainCanvas.world.wallBounds[itemIndex * 4 + 2] = (short) (posY + 1);
        } else if (group == 13) {
            MainCanvas.world.wallBounds[itemIndex * 4 + 1] = 0;
            MainCanvas.world.wallBounds[itemIndex * 4 + 2] = 0;
        }
        super.setGroup(group, frame);
    }
    
    /**
     * Update sprite/animation based on item state (respawn logic).
     */
    public void updateSprite(boolean resetMode) {
        // Hidden and broken states fold back to their base type. Types 5 and 6 and their later
        // states are only reset on a full reset, so a respawn keeps them.
        switch (group) {
            case 0: // coin
            case 7: // coin taken
                sheet = MainCanvas.spriteSets[7];
                if (current == 0)
                    setGroup(0, 0);
                else
                    setGroup(0, 1);
                break;
            case 1: // damaging object
            case 8: // damaging object (inside a container)
                sheet = MainCanvas.spriteSets[4];
                setGroup(1, 2);
                break;
            case 2: // container (idle)
            case 9: // container (breaking)
            case 10: // container (broken)
                sheet = MainCanvas.spriteSets[1];
                setGroup(2, 3);
                break;
            case 3:
            case 14:
                sheet = MainCanvas.spriteSets[3];
                setGroup(3, 5);
                break;
            case 4:
                sheet = MainCanvas.spriteSets[3];
                setGroup(4, 5);
                break;
            case 5:
            case 11:
                sheet = MainCanvas.spriteSets[6];
                if (resetMode)
                    setGroup(5, 6);
                break;
            case 6: // barrier (blocking)
            case 12: // barrier (collapsing)
            case 13: // barrier (removed)
                sheet = MainCanvas.spriteSets[5];
                if (resetMode)
                    setGroup(6, 8);
                break;
            case 15:
                sheet = MainCanvas.spriteSets[4];
                setGroup(15, 11);
                break;
        }
    }
    
    /**
     * Link this container to an overlapping item and hide that item.
     */
    public void checkCollisions() {
        // Only idle containers link. Each takes the first overlapping coin or damaging object and
        // hides it as group 7 or 8; itemIndex stays -1 when nothing overlaps.
        if (group != 2) return;
        itemIndex = -1;
        for (int idx = 0; idx < MainCanvas.world.itemCount; idx++) {
            Animation other = MainCanvas.world.items[idx];
            if (other.group == 0) {
                // Coin ground nearby
                if (posX - 6 <= other.posX + 4 && posX + 6 >= other.posX - 4
                        && posY - 26 <= other.posY + 2 && other.posY - 8 <= posY + 5) {
                    itemIndex = idx; // container is linked with this item index
                    other.group = 7; // coin hidden until the container breaks
                    break;
                }
            } else if (other.group == 1 && posX - 6 <= other.posX + 3
                    && posX + 6 >= other.posX - 4
                    && posY - 26 <= other.posY + 3
                    && other.posY - 17 <= posY + 5) {
                itemIndex = idx;
                other.group = 8; // element hidden
                break;
            }
        }
    }
    
    @Override
    public void nextFrame() {
        // Hidden items skip even the base animation step.
        if (group == 7 || group == 8) return; // hidden inside a container, don't move
        PlayerActor player = MainCanvas.world.player;
        super.nextFrame();
        // No pickups or damage while the player is dead.
        if (player.health <= 0) return;
        switch (group) {
            case 0: // coin ground
                if (player.posY >= posY - 9 && player.posY - 15 <= posY
                        && player.posX - 5 <= posX + 4 && player.posX + 5 >= posX - 4) {
                    if (current == 0) { // health coin
                        // Health is capped at 2, ammo at 4, or at 2 when difficulty is not 0. A
                        // coin met at the cap stays on the ground.
                        if (player.health < 2) {
                            player.health++;
                            group = 7; // hide coin
                            MainCanvas.soundPlayer.play(4);
                        }
                    } else { // ammo coin
                        int maxCharges = 4;
                        if (MainCanvas.difficulty != 0)
                            maxCharges = 2;
                        if (player.charges < maxCharges) {
                            player.charges++;
                            group = 7; // hide coin
                            MainCanvas.soundPlayer.play(4);
                        }
                    }
                }
                break;
            case 1: // damaging object
                if (player.floorIndex == floorIndex && player.posY >= posY - 8
                        && posX + 7 >= player.posX - 7 && posX - 7 <= player.posX + 7
                        && player.group != 14)
                    player.takeDamage(posX, 1);
                // also hits mobs standing on it
                int mobCount = MainCanvas.world.mobCount;
                for (int idx = 0; idx < mobCount; idx++) {
                    Orc mob = MainCanvas.world.mobs[idx];
                    if (mob.floorIndex == floorIndex && mob.posY >= posY - 8
                            && posX + 8 >= mob.posX - 7 && posX - 4 <= mob.posX + 7)
                        mob.onHit();
                }
                break;
            case 2: // container idle
                // Broken by the player's attack
                if (player.floorIndex == floorIndex && player.group == 9
                        && player.frameNo == 1 && !player.actionPending && !player.attacked) {
                    int lo, hi;
                    // Strike reach is 8 to 28 px in front of the player, mirrored when facing the
                    // other way.
                    if (player.flip == 0) {
                        lo = player.posX + 8;
                        hi = player.posX + 28;
                    } else {
                        lo = player.posX - 28;
                        hi = player.posX - 8;
                    }
                    if (lo <= posX + 6 && hi >= posX - 6) {
                        // Consumes the attack so one swing breaks at most one container.
                        player.actionPending = true;
                        setGroup(9, 4); // container breaking
                        MainCanvas.soundPlayer.play(5);
                        break;
                    }
                }
                break;
            case 9: // container breaking: release the linked item
                // The released item returns as a coin if it was hidden as one, otherwise as a
                // damaging object.
                if (frameNo == 1 && itemIndex != -1) {
                    Animation target = MainCanvas.world.items[itemIndex];
                    if (target.group == 7)
                        target.group = 0; // show coin again
                    else
                        target.group = 1; // reappear block
                }
                if (done)
                    group = 10;
                break;
            case 12: // barrier collapsing
                if (frameNo == 10)
                    MainCanvas.soundPlayer.play(11);
                if (done)
                    setGroup(13, 10);
                break;
        }
    }
    
    @Override    public void paint(Graphics gfx) {
        if (group == 7 || group == 8 || group == 10) return; // hidden
        // Damaging objects are drawn only in paintOverlay, over the player.
        if (group == 1) return; // drawn by paintOverlay
        // Barriers left of the player are drawn here, behind it; paintOverlay draws the others
        // after the player.
        if (group == 6 || group == 12) {
            Animation player = MainCanvas.world.player;
            if (posX < player.posX || group == 13)
                super.paint(gfx);
            return;
        }
        super.paint(gfx);
    }
    
    public void paintOverlay(Graphics gfx) {
        Animation player = MainCanvas.world.player;
        if (group == 6 || group == 12) {
            if (posX >= player.posX && group != 13)
                super.paint(gfx);
            return;
        }
        if (group == 1) {
            super.paint(gfx);
            return;
        }
    }

}
