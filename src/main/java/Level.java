import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level - Gestion d'un niveau du platformer.
 *
 * Charge le fichier lN.bin, gere le deplacement fluide de la camera,
 * l'affichage des tuiles, les tirs, les particules, le chronometre
 * par niveau, et le dessin du HUD.
 */
public class Level {

    // --- Donnees du niveau, lues depuis le fichier binaire ---
    public int levelIndex;             // index du niveau
    /**
     * cameraX and cameraY are the drawn position; the target is recomputed every frame and eased
     * toward by followCameraTarget.
     */
    public int cameraX, cameraY;       // camera actuelle
    public int targetCameraX, targetCameraY; // position cible de la camera
    public PlayerActor player;
    public short floorBounds[];         // sols de 3 valeurs; [i*3] = Y du sol
    public int floorCount;
    public short wallBounds[];          // murs [x, yHaut, yBas, cote, ...]
    public int wallCount;
    public short ladderBounds[];        // echelles [sol haut, sol bas, x, ...]
    public int ladderCount;
    // Entites du niveau
    public int mobCount;
    public Orc mobs[];
    public int dropCount;
    public Animation drops[];
    public int itemCount;
    public Critter items[];

    // Entites visibles a l'ecran (pour optimisation d'affichage)
    public Critter visibleItems[] = new Critter[25];
    public int visibleItemCount;
    public Orc visibleMobs[] = new Orc[25];
    public int visibleMobCount;
    public Trap particles[] = new Trap[25];
    public int messageIndex;
    // Chronometre par niveau
    public long pauseStartTime;
    public long pausedTime;
    // Rendu des tuiles
    public ImageSet renderer;
    public Image tileImage;
    public int tileWidth, tileHeight;
    public byte tileLayers[][] = new byte[3][]; // 3 couches de tuiles (deux arriere, une avant)
    public int shotX[] = new int[4];
    public int shotY[] = new int[4];
    public byte shotState[] = new byte[4];
    // Switches
    public int switchCount;
    public int[] switchStates;
    public short[] switchLeft, switchRight, switchTop, switchBottom;
    public short[] switchMessages;
    public int[] switchTimers;


    // Drop timers and positions
    public long[] dropTimers;
    public int[] dropDelays;
    public int[] dropHomeY;

    // Methodes de timer
    public void pauseTimer() {
        pauseStartTime = System.currentTimeMillis();
    }

    public void resumeTimer() {
        // Adds only the span since the last pauseTimer, so time between a resumeTimer and the next
        // pauseTimer is not counted.
        pausedTime += System.currentTimeMillis() - pauseStartTime;
        if (player.group == 0)
            player.lastTick = System.currentTimeMillis();
    }
    
    /**
     * Load level binary data from res file.
     */
    public void loadLevel(int level) {
        levelIndex = level;
        // Reads run strictly in file order: size, three tile layers, floors, walls and
        // ladders, player, mobs, drops, items, switches. Reordering any read shifts every field
        // after it.
        MainCanvas.openResource("l" + level + ".bin");
        tileWidth = MainCanvas.readByte();
        tileHeight = MainCanvas.readByte();
        // Read 3 tile layers (each tileWidth*tileHeight bytes)
        for (int idx = 0; idx < 3; idx++) {
            // Each layer holds tileWidth*tileHeight bytes in rows; paintTiles indexes it as
            // row*tileWidth+col.
            tileLayers[idx] = new byte[tileWidth * tileHeight];
            MainCanvas.readBytes(tileLayers[idx], 0, tileWidth * tileHeight);
        }
        // Floors: 3 shorts each
        floorCount = MainCanvas.readShort();
        floorBounds = new short[floorCount * 3];
        for (int idx = 0; idx < floorCount; idx++) {
            floorBounds[idx * 3] = MainCanvas.readShort();
            floorBounds[idx * 3 + 1] = MainCanvas.readShort();
            floorBounds[idx * 3 + 2] = MainCanvas.readShort();
        }
        // Walls: 4 shorts each
        wallCount = MainCanvas.readShort();
        // Four shorts per wall. updateShot uses the first three as x, top and bottom, and
        // Critter.setGroup rewrites top and bottom of the wall a gate is linked to.
        wallBounds = new short[wallCount * 4];
        for (int idx = 0; idx < wallCount; idx++) {
            wallBounds[idx * 4] = MainCanvas.readShort();
            wallBounds[idx * 4 + 1] = MainCanvas.readShort();
            wallBounds[idx * 4 + 2] = MainCanvas.readShort();
            wallBounds[idx * 4 + 3] = MainCanvas.readShort();
        }
        // Ladders: 3 shorts each
        ladderCount = MainCanvas.readShort();
        ladderBounds = new short[ladderCount * 3];
        for (int idx = 0; idx < ladderCount; idx++) {
            ladderBounds[idx * 3] = MainCanvas.readShort();
            ladderBounds[idx * 3 + 1] = MainCanvas.readShort();
            ladderBounds[idx * 3 + 2] = MainCanvas.readShort();
        }
        
        // Player actor placement
        player = MainCanvas.player;
        player.read();
        player.startX = player.posX;
        player.startY = player.posY;
        // Mob spawns
        mobCount = MainCanvas.readShort();
        mobs = new Orc[mobCount];
        for (int idx = 0; idx < mobCount; idx++) {
            Orc mob = new Orc();
            mob.read();
            mob.spawnX = mob.posX;
            mob.spawnY = mob.posY;
           
            // After the shared actor fields, each mob record carries direction, patrol minX and
            // maxX, rest, cooldown, then one flag byte.
            mob.startDirection = MainCanvas.readByte();
            mob.minX = MainCanvas.readShort();
            mob.maxX = MainCanvas.readShort();
            mob.restTicks = MainCanvas.readByte();
            mob.cooldownTicks = MainCanvas.readByte();
            // Flag bits: 1 = melee, 2 = alerted
            byte flags = MainCanvas.readByte();
            mob.melee = (flags & 0x01) != 0;
            mob.alerted = (flags & 0x02) != 0;
            // Difficulty adjustments (applied at load)
            if (MainCanvas.difficulty != 0) {
                // Hard: shorter attack cooldown and less rest
                mob.cooldownTicks /= 2;
                // Example: cooldown 50 becomes 25; 30 becomes 15 and is raised to 20. Any cooldown
                // below 40 ends at 20, even one that started below 20. Rest 30 becomes 20.
                if (mob.cooldownTicks < 20) mob.cooldownTicks = 20;
                mob.restTicks = mob.restTicks * 2 / 3;
            }
            mobs[idx] = mob;
        }
        // Drops
        dropCount = MainCanvas.readShort();
        drops = new Animation[dropCount];
        dropTimers = new long[dropCount];
        dropDelays = new int[dropCount];
        dropHomeY = new int[dropCount];
        for (int idx = 0; idx < dropCount; idx++) {
            Animation drop = new Animation();
            drop.frames = MainCanvas.dropFrames;
            drop.frameData = MainCanvas.dropFrameData;
            drop.read();
            // The found index selects the drop's landing Y as floorBounds[floorIndex*3] in
            // updateDrop and paintDrop, so it must not be -1.
            drop.floorIndex = drop.findFloor(drop.posX, drop.posY + 32, false);
            dropHomeY[idx] = drop.posY;
            dropDelays[idx] = MainCanvas.readByte();
            drops[idx] = drop;
        }
        // Items
        itemCount = MainCanvas.readShort();
        items = new Critter[itemCount];
        for (int idx = 0; idx < itemCount; idx++) {
            Critter item = new Critter();
            item.read();
            // The bytes after the type depend on it: type 0 adds a byte, types 5 and 6 add shorts,
            // the others add nothing. A missed read would shift every later item.
            item.group = MainCanvas.readByte();
            switch (item.group) {
                case 0:
                    // Coin variant
                    item.current = MainCanvas.readByte();
                    break;
                case 1:
                    // No floor found: use state 15
                    if (item.floorIndex == -1)
                        item.group = 15;
                    break;
                case 5:
                    // Linked index
                    item.itemIndex = MainCanvas.readShort();
                    break;
                case 6:
                    // Skip one value, then read the wall index
                    MainCanvas.readShort();
                    item.itemIndex = MainCanvas.readShort();
                    break;
            }
            items[idx] = item;
        }
        // Levers
        switchCount = MainCanvas.readShort();
        switchLeft = new short[switchCount];
        switchRight = new short[switchCount];
        switchTop = new short[switchCount];
        switchBottom = new short[switchCount];
        switchStates = new int[switchCount];
        switchMessages = new short[switchCount];
        switchTimers = new int[switchCount];
        for (int idx = 0; idx < switchCount; idx++) {
            switchLeft[idx] = MainCanvas.readShort();
            switchRight[idx] = MainCanvas.readShort();
            switchTop[idx] = MainCanvas.readShort();
            switchBottom[idx] = MainCanvas.readShort();
            switchStates[idx] = MainCanvas.readByte();
            switchMessages[idx] = MainCanvas.readShort();
        }
        // Init particle pool
        for (int idx = 0; idx < 25; idx++)
            particles[idx] = new Trap();
        MainCanvas.closeResource();
        // Must come last: resetLevel touches the player, particles, mobs, drops, items and
        // switches, all allocated above.
        resetLevel(true);
    }
    
    /**
     * Camera positioning logic.
     */
    public void updateCamera(boolean instant) {
        // Groups 21 (once done) and 23 put their subject 64 px from the left. Otherwise x depends
        // on facing: 35 px from the left, or 141 px, which is 35 px from the right of the 176 px
        // view. The subject always sits 110 px below the top.
        if (player.group == 21 && player.done) {
            targetCameraX = player.posX - 64;
            targetCameraY = player.posY - 110;
        } else if (player.group == 23) {
            targetCameraX = items[player.gateIndex].posX - 64;
            targetCameraY = items[player.gateIndex].posY - 110;
        } else {
            // Offset horizontally from the player depending on facing
            if (player.flip == 0)
                targetCameraX = player.posX - 35;  // player kept near the left edge
            else
                targetCameraX = player.posX - 141; // player kept near the right edge
            targetCameraY = player.posY - 110;
        }
        // Clamp camera within the level bounds
        if (targetCameraX < 0)
            targetCameraX = 0;
        if (targetCameraY < 0)
            targetCameraY = 0;
        // The level is tileWidth*16 by tileHeight*24 px. Example: 20 columns give 320 px and a
        // largest camera X of 144. This clamp runs after the zero clamp, so the level must be at
        // least 176x162 px for the camera to stay at or above 0.
        if (targetCameraX + 176 > tileWidth * 16)
            targetCameraX = tileWidth * 16 - 176;
        if (targetCameraY + 162 > tileHeight * 24)
            targetCameraY = tileHeight * 24 - 162;
        if (instant) {
            collectVisibleObjects();
            cameraX = targetCameraX;
            cameraY = targetCameraY;
        }
    }
    
    /**
     * Smooth camera interpolation toward target.
     */
    public void followCameraTarget() {
        // The camera moves 9 px per frame until it is within 14 px, then closes two thirds of the
        // gap. Example: camera 100, target 110 gives (220+100)/3 = 106.
        if (cameraX < targetCameraX - 14)
            cameraX += 9;
        else if (cameraX > targetCameraX + 14)
            cameraX -= 9;
	else // near the target: ease in
            cameraX = (targetCameraX * 2 + cameraX) / 3;

        // Vertically it moves 7 px per frame and is clamped so it never passes the target.
        if (cameraY < targetCameraY) {
            cameraY += 7;
            if (cameraY > targetCameraY)
                cameraY = targetCameraY;
        }
        else if (cameraY > targetCameraY) {
            cameraY -= 7;
            if (cameraY < targetCameraY)
                cameraY = targetCameraY;        
        }
    }
    
    /**
     * Reset level state; a full reset also clears the timer and checkpoint.
     */
    public void resetLevel(boolean resetTimer) {
        MainCanvas.keyState = 0;
        messageIndex = -1;
        if (resetTimer) {
            pausedTime = 0;
            player.checkpointX = -1;
        }
        player.respawn(resetTimer);
        // Snaps the camera to its target before anything is updated.
        updateCamera(true);
        // Clear transient state
        for (int idx = 0; idx < 4; idx++)
            shotState[idx] = 0;
        for (int idx = 0; idx < 25; idx++)
            particles[idx].reset();
   
        for (int idx = 0; idx < mobCount; idx++)
            mobs[idx].respawn();
        for (int idx = 0; idx < dropCount; idx++) {
            // Restarting the clocks makes every drop wait 800 ms plus its own delay again after a
            // reset.
            dropTimers[idx] = System.currentTimeMillis();
            drops[idx].posY = dropHomeY[idx];
            drops[idx].setGroup(0, 0);
        }
        // All items reset before any container relinks. updateSprite turns hidden groups 7 and 8
        // back via setGroup(0, ...) and setGroup(1, ...), and checkCollisions then looks for those
        // groups and hides them again.
        for (int idx = 0; idx < itemCount; idx++)
            items[idx].updateSprite(resetTimer);
        for (int idx = 0; idx < itemCount; idx++)
            items[idx].checkCollisions();
        // Reset lever states
        for (int idx = 0; idx < switchCount; idx++) {
            // Only a full reset rearms switches: shown messages (3, 4) become 1 and touched
            // checkpoints (5) become 0. After a respawn they keep their state, so a message does
            // not repeat.
            if (resetTimer) {
                if (switchStates[idx] == 3 || switchStates[idx] == 4)
                    switchStates[idx] = 1;
                if (switchStates[idx] == 5)
                    switchStates[idx] = 0;
            }
        }
    }
    
    /**
     * Find entities near the camera viewport.
     */
    public void collectVisibleObjects() {
        // The band is the 176x162 view widened by 88 px on each side and 40 px above and below. No
        // more than 25 items or 25 mobs may fall in it at once, the size of the visible arrays.
        int left = cameraX - 88;
        int top = cameraY - 40;
        int right = cameraX + 176 + 88;
        int bottom = cameraY + 162 + 40;
        visibleItemCount = 0;
        for (int idx = 0; idx < itemCount; idx++) {
            Critter item = items[idx];
            if (item.posX <= right && item.posX >= left) {
                // Barriers reach upward from posY, so they count when posY-75..posY+12 overlaps
                // the band.
                if (item.group == 6) {
                    if (item.posY + 12 >= top && item.posY - 75 <= bottom)
                        visibleItems[visibleItemCount++] = item;
                } else if (item.posY >= top && item.posY <= bottom)
                    visibleItems[visibleItemCount++] = item;
            }
        }
        visibleMobCount = 0;
        for (int idx = 0; idx < mobCount; idx++) {
            Orc mob = mobs[idx];
            // A mob is kept while its patrol range, widened to include its current x, overlaps the
            // band, even if the mob itself stands outside it.
            int lo = (mob.minX <= mob.posX) ? mob.minX : mob.posX;
            int hi = (mob.maxX >= mob.posX) ? mob.maxX : mob.posX;
            if (lo <= right && hi >= left && mob.posY >= top && mob.posY <= bottom)
                visibleMobs[visibleMobCount++] = mob;
        }
    }
    
    /**
     * Update all level entities.
     */
    public void updateEntities(Graphics gr) {
        // Cleared each frame; a switch in message state sets it again.
        messageIndex = -1;
        // Check lever interactions
        for (int idx = 0; idx < switchCount; idx++)
            updateSwitch(gr, idx);
        collectVisibleObjects();
        player.nextFrame();
        // Group 20 is set by the level exit in updateSwitch; from then on only switches and the
        // player advance.
        if (player.group == 20)
            return;
        for (int idx = 0; idx < visibleItemCount; idx++)
            visibleItems[idx].nextFrame();
        for (int idx = 0; idx < visibleMobCount; idx++)
            visibleMobs[idx].nextFrame();
        // Update shots
        for (int idx = 0; idx < 4; idx++)
            updateShot(idx);
        for (int idx = 0; idx < 25; idx++)
            particles[idx].nextFrame();
        for (int idx = 0; idx < dropCount; idx++)
            updateDrop(idx);
        updateCamera(false);
        followCameraTarget();
    }
    
    /**
     * Render the game world (tiles + entities).
     */
    public void paintWorld(Graphics gr) {
        // Draw back tile layers
        paintTiles(gr, cameraX, cameraX + 176, cameraY, cameraY + 162, 0);
        // Draw collectibles (behind player)
        for (int idx = 0; idx < visibleItemCount; idx++)
            visibleItems[idx].paint(gr);
        // Draw mobs (skipping state 8)
        for (int idx = 0; idx < visibleMobCount; idx++) {
            if (visibleMobs[idx].group != 8)
                visibleMobs[idx].paint(gr);
        }
        for (int idx = 0; idx < 4; idx++)
            paintShot(gr, idx);
        for (int idx = 0; idx < 25; idx++)
            particles[idx].paint(gr);
        // Order sets depth. Item overlays (damaging objects, barriers right of the player) and
        // drops go over the player, the front layer over those, and idle particles over
        // everything.
        player.paint(gr);
        for (int idx = 0; idx < visibleItemCount; idx++)
            visibleItems[idx].paintOverlay(gr);
        for (int idx = 0; idx < dropCount; idx++)
            paintDrop(gr, idx);
        // Draw front tile layer
        paintTiles(gr, cameraX, cameraX + 176, cameraY, cameraY + 162, 2);
        for (int idx = 0; idx < 25; idx++)
            particles[idx].paintIdle(gr);
    }
    
    /**
     * Draw HUD overlay (hearts, ammo).
     */
    public void paintHud(Graphics gr) {
        // Hearts (player health)
        for (int idx = 0; idx < player.health; idx++)
            MainCanvas.blankSprite.drawWithFlip(gr, 0, 22 + idx * 22, 15, 0);
        // Ammo / charges
        for (int idx = 0; idx < player.charges; idx++)
            MainCanvas.spriteSets[7].drawWithFlip(gr, 12, 121 + idx * 11, 15, 0);
    }
    
    // --- Projectile et particule methods ---
    
    public void addShot(int x, int y, int direction) {
        // Four shot slots, state 0 meaning free. With all four in use the new shot is dropped.
        for (int idx = 0; idx < 4; idx++) {
            if (shotState[idx] == 0) {
                shotX[idx] = x;
                shotY[idx] = y;
                if (direction == 1)
                    shotState[idx] = 1; // moves left
                else
                    shotState[idx] = 2; // moves right
                return;
            }
        }
    }
    
    public void spawnParticle(int x, int y, int animSet, Animation parent) {
        // Free particles have group 0; when all 25 are busy nothing is spawned.
        for (int idx = 0; idx < 25; idx++) {
            if (particles[idx].group == 0) {
                particles[idx].posX = x;
                particles[idx].posY = y;
                particles[idx].activate(animSet, parent);
                return;
            }
        }
    }
    
    // --- Rendu de tuiles ---
    
    /**
     * Draw tiles for a given render layer within the visible area.
     */
    public void paintTiles(Graphics gr, int left, int right, int top, int bottom, int layer) {
        // Tiles are 16x24 px. Example: left 100 gives column 6 and offsetX -4, so the first column
        // is cut at the edge. With left 96 and right 272, right-1 gives last column 16 rather than
        // 17. There is no bounds check: the area must lie inside the level, which the camera clamp
        // ensures.
        int startCol = left / 16;
        int endCol = (right - 1) / 16;
        int startRow = top / 24;
        int endRow = (bottom - 1) / 24;
        // Screen offset of the first row
        int offsetY = startRow * 24 - top;
        int rowBase = startRow * tileWidth;
        byte[] layer0 = tileLayers[0];
        byte[] layer1 = tileLayers[1];
        byte[] layer2 = tileLayers[2];
        for (int row = startRow; row <= endRow; row++) {
            int offsetX = (startCol << 4) - left;
            int tileIndex = rowBase + startCol;
            for (int col = startCol; col <= endCol; col++) {
                // 255 marks an empty cell. Layer 0 draws tile layers 0 and 1 together and layer 2
                // draws layer 2; any other value draws nothing.
                int tile = 255;  // primary layer tile
                int tile2 = 255; // secondary layer tile
                if (layer == 0) {
                    // Back layers: 2 sub-layers
                    tile = layer0[tileIndex] & 0xFF;
                    tile2 = layer1[tileIndex] & 0xFF;
                } else if (layer == 2) {
                    // Decoration layer (in front on screen)
                    tile = layer2[tileIndex] & 0xFF;
                }
                if (tile != 255) {
                    // Tile 66 on levels 3 and 4 uses the clipped draw
                    if ((levelIndex == 3 || levelIndex == 4) && tile == 66)
                        renderer.drawClipped(gr, tile, offsetX, offsetY);
                    else
                        renderer.drawAt(gr, tile, offsetX, offsetY);
                }
                if (tile2 != 255)
                    renderer.drawAt(gr, tile2, offsetX, offsetY);
                offsetX += 16;
                tileIndex++;
            }
            rowBase += tileWidth;
            offsetY += 24;
        }
    }
    
    // --- Projectile & interaction update methods ---
    
    public void updateShot(int index) {
        byte state = shotState[index];
        if (state == 0) return;
        int x = shotX[index];
        int y = shotY[index];
        int left, right;

        // The hit box reaches 14 px ahead of the shot and 8 px behind it.
        if (state == 2) {
            left = x - 8;
            right = x + 14;
        } else {
            left = x - 14;
            right = x + 8;
        }

        // The player is tested before the shot moves, over the band from 35 px above the feet to
        // the feet. The damage source is put 5 px behind the shot.
        if (player.group != 11 && player.group != 24 && player.group != 13 && player.group != 21
                && player.posX + 6 >= left && player.posX - 6 <= right
                && y >= player.posY - 35 && y <= player.posY) {
            if (state == 2)
                player.takeDamage(x - 5, 1);
            else
                player.takeDamage(x + 5, 1);
            shotState[index] = 0;
            return;
        }

        // Shots move 10 px per frame and are dropped 80 px past either side of the screen.
        if (state == 2) {
            shotX[index] += 10;
        } else {
            shotX[index] -= 10;
        }

        // Drop shots that leave the area around the screen
        if (shotX[index] >= cameraX + 176 + 80 || shotX[index] <= cameraX - 80) {
            shotState[index] = 0;
            return;
        }

        // A wall is a vertical segment at wallX. The shot stops when the segment lies inside
        // its hit box shrunk by 2 px. A zeroed top and bottom only catch shots with y from -1 to
        // 1.
        for (int wall = 0; wall < wallCount; wall++) {
            short wallX = wallBounds[wall * 4];
            short wallTop = wallBounds[wall * 4 + 1];
            short wallBottom = wallBounds[wall * 4 + 2];
            if (left + 2 <= wallX && wallX <= right - 2 && wallTop <= y + 1 && wallBottom >= y - 1) {
                shotState[index] = 0;
                return;
            }
        }
    }

    public void paintShot(Graphics gr, int index) {
        byte state = shotState[index];
        if (state == 0) return;
        int x = shotX[index];
        int y = shotY[index];
        int frame = state == 2 ? 0 : 1;
        MainCanvas.spriteSets[0].drawWithFlip(gr, 0, x - cameraX, y - cameraY, frame);
    }

    public void updateSwitch(Graphics gr, int index) {
        int type = switchStates[index];
        short left = switchLeft[index];
        short right = switchRight[index];
        short top = switchTop[index];
        short bottom = switchBottom[index];

        switch (type) {
            case 0: // passive trigger: sets respawn point
            case 5:
                // The player box is 16 px wide and spans 40 px above the feet. Difficulty 1
                // disables checkpoints and messages but not exits.
                if (player.posX - 8 <= right && player.posX + 8 >= left
                        && player.posY - 40 <= bottom && player.posY >= top
                        && MainCanvas.difficulty != 1) {
                    player.checkpointX = (left + right) / 2;
                    player.checkpointY = (top + bottom) / 2;
                    // Only the first touch spawns the marker particle; state 5 still refreshes the
                    // checkpoint.
                    if (type == 0) {
                        spawnParticle((left + right) / 2 - 18, (top + bottom) / 2 - 50, 1, null);
                        switchStates[index] = 5;
                    }
                }
                break;
            case 1: // interactive: message dialog
                if (player.posX - 8 <= right && player.posX + 8 >= left
                        && player.posY - 40 <= bottom && player.posY >= top
                        && MainCanvas.difficulty != 1) {
                    messageIndex = index;
                    switchStates[index] = 3;
                    // Clearing keys keeps a key already held from dismissing the message at once.
                    MainCanvas.keyState = 0;
                    switchTimers[index] = 0;
                }
                break;
            case 2: // level exit
                if (player.posX - 8 <= right && player.posX + 8 >= left
                        && player.posY - 40 <= bottom && player.posY >= top) {
                    player.group = 20;
                    MainCanvas.finishLevel(gr);
                }
                break;
            case 3: // message display timer
                messageIndex = index;
                switchTimers[index]++;
                // The message stays 20 frames per line or until any key. State 4 matches no case,
                // so the switch stays inert until a full reset.
                if (MainCanvas.keyState != 0 || switchTimers[index] > MainCanvas.lineCount * 20) {
                    messageIndex = -1;
                    switchStates[index] = 4;
                }
                break;
        }
    }

    public void paintSwitchMessage(Graphics gr) {
        int index = messageIndex;
        if (index == -1) return;
        // Message ids start at 46. The box is 12 px per line plus 8 px, so 3 lines give 44 px.
        int messageId = 46 + switchMessages[index];
        int messageHeight = MainCanvas.getLineCount(messageId, true) * 12;
        int top = 4;
        gr.setColor(0);
        gr.fillRect(0, 0, 176, messageHeight + 8);
        MainCanvas.drawScrollingText(gr, messageId, 0, messageHeight, top, true);
    }

    public void updateDrop(int index) {
        Animation drop = drops[index];

        // Only a falling drop hurts. Its box is x±8 and from 13 px above to 3 px below posY. The
        // player is tested at 35 to 40 px above the feet, or in group 11 from 25 px above the feet
        // down.
        if (drop.group == 1) {
            int left = player.posX - 4;
            int right = player.posX + 4;
            if (player.health > 0 && left <= drop.posX + 8 && right >= drop.posX - 8) {
                int top, bottom;
                if (player.group != 11) {
                    top = player.posY - 40;
                    bottom = player.posY - 35;
                } else {
                    top = player.posY - 25;
                    bottom = player.posY;
                }
                if (top <= drop.posY + 3 && bottom >= drop.posY - 13) {
                    if (player.health != 0) {
                        MainCanvas.soundPlayer.vibrate();
                        player.die();
                    }
                }
            }

            // Mobs on the same floor as the drop are hit too.
            for (int i = 0; i < mobCount; i++) {
                Orc mob = mobs[i];
                if (mob.floorIndex == drop.floorIndex
                        && drop.posX + 8 >= mob.posX - 7
                        && drop.posX - 8 <= mob.posX + 7
                        && drop.posY + 3 >= mob.posY - 34
                        && drop.posY - 13 <= mob.posY) {
                    mob.onHit();
                }
            }
        }

        switch (drop.group) {
            case 0:
                // The timer is stamped on landing, so the splash animation counts toward the next
                // 800 ms plus delay.
                if (System.currentTimeMillis() - dropTimers[index] >= 800 + dropDelays[index])
                    drop.setGroup(1, 0);
                break;
            case 1:
                drop.posY += 12;
                // Falls 12 px per frame and snaps to the landing Y so it never ends below it.
                if (drop.posY >= floorBounds[drop.floorIndex * 3]) {
                    dropTimers[index] = System.currentTimeMillis();
                    drop.posY = floorBounds[drop.floorIndex * 3];
                    drop.setGroup(2, 1);
                }
                break;
            case 2:
                drop.nextFrame();
                if (drop.done) {
                    drop.posY = dropHomeY[index];
                    drop.setGroup(0, 0);
                }
                break;
        }
    }

    public void paintDrop(Graphics gr, int index) {
        Animation drop = drops[index];
        ImageSet sprite = MainCanvas.spriteSets[2];
        drop.sheet = sprite;
        // The mark at the landing Y is drawn in every state; the drop only while falling or
        // splashing.
        sprite.drawWithFlip(gr, 3, drop.posX - MainCanvas.world.cameraX, floorBounds[drop.floorIndex * 3] - MainCanvas.world.cameraY, 0);
        if (drop.group != 0)
            drop.paint(gr);
    }
}
