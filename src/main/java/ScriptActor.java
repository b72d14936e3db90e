/*
 * Runs scripted actors: each actor interprets bytecode from one shared scriptData array with its
 * own pc, result register and local variables, plus shared globals, a call stack and a draw queue.
 * initialize must run first; it loads script 0, builds the 200-actor table and the 420-entry
 * queue, and picks three command banks. updateActors runs once per frame: it walks the queue, runs
 * each actor that is in range until it yields, emits draw commands for stamped static objects,
 * bubble-sorts the queue by depth, and swaps banks. drawCommands then replays a finished bank into
 * a ScreenBuffer. Scene changes (extended opcode 11) reload the script and any assets whose name
 * hashes changed, and opcodes 63/38 and 63/39 copy saveData to and from a MIDP RecordStore.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

final class ScriptActor extends GameEngine
{
    /**
     * Builds an actor that starts at bytecode offset pc with the map tile size, no target (-1) and
     * the same tint pair, source 100 and target 0, on all three channels.
     */
    private ScriptActor(int pc, short selfId) {
        this.pc = pc;
        tileWidth = (short) tilePixelWidth;
        tileHeight = (short) tilePixelHeight;
        targetId = -1;
        this.selfId = selfId;
        // 100 and 0 are the pair initScreen passes to Sprite.setTint, so a new actor starts with
        // the same tint as a freshly cleared screen.
        tintSource0 = 100;
        tintTarget0 = 0;
        tintSource1 = 100;
        tintTarget1 = 0;
        tintSource2 = 100;
        tintTarget2 = 0;
    }

    /**
     * Sets up the interpreter; it always returns true, and a failed script load is not reported.
     * The order matters: resetState replaces the one-slot actor table made here, and the banks
     * must be set before the first updateActors.
     */
    public static boolean initialize() {
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short) 0);
        // Loads script 0 into scriptData before anything runs; actor 0 starts at pc 0 of that
        // script.
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        // resetState replaces the one-slot actor table with a 200-slot one and leaves actor 0 as
        // the only queue entry.
        resetState();
        // Each slot caches a String.hashCode of the asset last loaded into a role (0 background, 1
        // overlay, 2 animation, 5 second tiles, 7 script index, 9 text file; 6 and 8 are always
        // set back to -1); -1 means nothing cached yet, so the first scene load reloads every
        // asset.
        savedHashes = new int[10];
        for (int i = 0; i < 10; i++)
            savedHashes[i] = -1;
        initBitStream();
        // Three distinct bank numbers rotate between writing, reading and keeping: updateActors
        // swaps activeBank and nextBank, and drawCommands swaps savedBank and activeBank.
        activeBank = 0;
        nextBank = 1;
        savedBank = 2;
        // Marks the game ready only after the script, queue and banks exist.
        GameState.ready = true;
        initScreen();
        return true;
    }

    /**
     * Locates script index in the resource and loads it into scriptData. The file starts with two
     * skipped bytes, then a table of 3-byte little-endian offsets counted from the byte after
     * those two; at that offset sit a length read by readShort, one skipped byte and the script
     * bytes. The slot argument does not affect the result. Returns false if reading throws
     * IOException, leaving scriptData as it was.
     */
    private static boolean loadScript(int index, int slot) {
        InputStream in = openResource("/allscripts1.bin");
        try {
            in.read();
            in.read();
            // Jumps to this script's table entry; after the two header bytes the stream is at
            // position 2 + index * 3.
            in.skip(index * 3);
            int offset = (byte) in.read();
            int middle = (byte) in.read();
            int high = (byte) in.read();
            // The byte casts sign-extend, so each part is masked back to 0..255 before the three
            // parts are combined into a 24-bit offset, low byte first; bytes 0x20, 0x01, 0x00 give
            // 288.
            offset &= 255;
            middle &= 255;
            high &= 255;
            offset |= middle << 8;
            offset |= high << 16;
            // Three offset bytes and index * 3 table bytes have been read since position 2, so
            // this skip lands at 2 + offset. For index 1 and offset 288 the stream is at 8, the
            // skip is 282, and reading resumes at 290.
            in.skip(offset - 3 - index * 3);
            repaintAndWait(10);
            int length = readShort(in);
            in.skip(1L);
            // A fresh array replaces the whole script, so data written into the old scriptData by
            // opcodes 38 and 39 is lost.
            scriptData = new byte[length];
            readFully(in, scriptData, 0, length);
            in.close();
            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    private static void resetState() {
        objectCount = 0;
        objects = new FrameData[220];
        queue = new short[420];
        queueSize = 1;
        spriteCount = 1;
        actors = new ScriptActor[200];
        actors[0] = new ScriptActor(0, (short) 0);
        queue[0] = 0;
        layerTwoRows = -1;
        layerOneRows = -1;
    }

    /**
     * Only works while the loading screen is shown: it stores progress (0..100 in the callers
     * shown), forces a synchronous repaint with serviceRepaints so the bar is visible during
     * blocking loads, then yields until just over 10 ms have passed.
     */
    public static void repaintAndWait(int progress) {
        if (!showLoading)
            return;
        loadingProgress = (byte) progress;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        // The loop runs until the clock passes this deadline, so every visible progress step costs
        // at least about 10 ms.
        long l = (System.currentTimeMillis() + 10L);
        do
            Thread.yield();
        while (System.currentTimeMillis() <= l);
    }

    /**
     * Creates the shared ScreenBuffer only when none exists and clears it to colour 0 with neutral
     * tint; a scene change sets GameState.screen to null first so it gets a new buffer.
     */
    private static void initScreen() {
        if (GameState.screen == null) {
            GameState.screen = new ScreenBuffer(viewWidth, viewHeight);
            GameState.screen.fillColor = 0;
            Sprite.setTint(100, 0);
            GameState.screen.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Runs one frame of all actors and objects in queue order. Draw commands are written while the
     * queue is walked, so the depth sort at the end only affects the next frame's drawing order.
     * It returns early, leaving the banks unswapped, as soon as CGame.running turns false.
     */
    public static void updateActors() {
        short first = 0;
        short second = 0;
        // Runs before any command is written for this frame.
        resetLastWritten();
        // Scripts raise waitTicks during the frame (opcode 63/73 adds, opcode 49 sets 1000); after
        // the walk it is the number of sort passes allowed, and 0 leaves the queue unsorted.
        waitTicks = 0;
        // Cleared so that only camera jumps or tile edits made this frame trigger redrawTileRegion
        // below.
        needsRedraw = false;
        GameState.frameCounter++;
        // queueIndex is static because enqueueActor, called from scripts during this loop,
        // compacts the queue and moves the cursor back when it removes an entry before it.
        for (queueIndex = 0; queueIndex < queueSize; queueIndex++) {
            short id = queue[queueIndex];
            // -9999 is the placeholder that opcode 63/125 writes into a new object's queue
            // position; it is skipped.
            if (id == -9999)
                continue;
            // Checked before every entry so a script that ended the game stops the frame at once.
            if (!CGame.running)
                return;
            // Non-negative ids index actors; negative ids are object indices stored as their
            // bitwise complement, so object 0 is -1 and object 5 is -6.
            if (id >= 0) {
                if (actors[id] != null) {
                    // Actors flagged by opcode 63/27 are freed here, on their next turn, without
                    // running again.
                    if (actors[id].removed)
                        actors[id] = null;
                    else {
                        byte state = actors[id].state;
                        // Culling applies only to placed actors with a frame and a state other
                        // than -1; state -1, an unplaced actor (worldX -1 after spawnActor) or
                        // frame -1 means the script runs regardless of the camera.
                        if (state != -1 && actors[id].worldX != -1
                                && actors[id].frame != -1) {
                            // State -2 keeps the sensor rectangle set by opcode 63/74; any other
                            // state tests the actor's current bounds.
                            if (state != -2) {
                                actors[id].sensorLeft = actors[id].boundLeft;
                                actors[id].sensorRight = actors[id].boundRight;
                                actors[id].sensorTop = actors[id].boundTop;
                                actors[id].sensorBottom
                                        = actors[id].boundBottom;
                            }
                            int marginY = 0;
                            int marginX = 0;
                            // A positive state widens the active area by that many tiles on every
                            // side: with state 2 and 16-pixel tiles an actor still runs when its
                            // rectangle is up to 32 pixels outside the clip area.
                            if (actors[id].state > 0) {
                                marginX = state * tilePixelWidth;
                                marginY = state * tilePixelHeight;
                            }
                            // actors outside the active area are not run this frame
                            if (actors[id].sensorRight < cameraX - marginX
                                    || actors[id].sensorLeft
                                    > cameraX + clipWidth + marginX
                                    || actors[id].sensorTop
                                    > cameraY + clipHeight + marginY
                                    || actors[id].sensorBottom
                                    < cameraY - marginY)
                                continue;
                        }
                        // runScript sets currentActor to -1, so the loop normally runs once; it
                        // repeats only if a call or return inside the script hands control to
                        // another actor, which then runs in the same turn.
                        currentActor = id;
                        do {
                            boolean finished = actors[currentActor].runScript(currentActor);
                            if (!CGame.running)
                                return;
                            // A finished script frees the queued actor's slot, even if control had
                            // passed to another actor.
                            if (finished)
                                actors[id] = null;
                        } while (currentActor != -1);
                        // The call stack is emptied after every turn, so a call left unreturned at
                        // a yield is dropped and calls never span frames.
                        callStackTop = 0;
                    }
                }
            } else {
                int objectIndex = ~id;
                if (objects[objectIndex] != null) {
                    // Set for every live object, drawn or not.
                    commandsWritten = true;
                    // enqueueActor sets skipDraw on an object appended behind the current actor's
                    // depth; its first visit only clears the flag, giving the sort one frame to
                    // move it into place.
                    if (objects[objectIndex].skipDraw) {
                        objects[objectIndex].skipDraw = false;
                    } else {
                        FrameData framedata = objects[objectIndex];
                        // Objects are drawn only after a script has placed the camera (opcode
                        // 63/15, 63/62 or 63/178) and only if their rectangle touches the clip
                        // area.
                        if (cameraReady) {
                            if (framedata.left <= cameraX + clipWidth
                                    && framedata.top <= cameraY + clipHeight
                                    && framedata.right >= cameraX
                                    && framedata.bottom >= cameraY) {
                                // Tints and layer are written before every object because actors
                                // and other objects change them in the same command stream;
                                // positions become screen coordinates by subtracting the camera.
                                writeChannelTintCommand(framedata.tintSource0,
                                        framedata.tintTarget0, 0);
                                writeChannelTintCommand(framedata.tintSource1,
                                        framedata.tintTarget1, 1);
                                writeChannelTintCommand(framedata.tintSource2,
                                        framedata.tintTarget2, 2);
                                writeLayerCommand(framedata.layer);
                                writeFrameCommand(false,
                                        framedata.frame,
                                        framedata.x - cameraX,
                                        framedata.y - cameraY);
                            }
                        }
                    }
                }
            }
        }
        // Any request above 99 becomes 9999 passes, which in practice means sorting until a pass
        // makes no swap; opcode 49 asks for 1000 and so always gets a full sort.
        if (waitTicks > 99)
            waitTicks = 9999;
        // bubble-sort the draw queue by depth, skipping empty entries
        boolean sorted = false;
        // Bubble sort keyed on depth plus y (depth + worldY for actors, depth + y for objects);
        // the larger key moves later and is drawn later, on top. With depth set as n << 16, an
        // actor at depth 1 sorts after any depth-0 entry whose y is below 65536. Each pass stops
        // early once it swaps nothing.
        for (int pass = 0; pass < waitTicks && !sorted; pass++) {
            sorted = true;
            // Entries past queueSize - 1 are never compared.
            int last = queueSize - 1;
            int pos = 0;
            scan:
            while (pos < last) {
                // current and next walk forward past empty entries (freed actors or objects) so
                // that only live neighbours are compared; pos advances with them so the scan still
                // ends at last.
                int current = pos;
                for (;;) {
                    if (current <= last) {
                        first = queue[current];
                        // The first element of the pair must be live; empty entries are stepped
                        // over.
                        if (first >= 0 ? actors[first] == null
                                : objects[~first] == null) {
                            current++;
                            pos++;
                            continue;
                        }
                    }
                    if (current <= last) {
                        int next = current + 1;
                        for (;;) {
                            if (next <= last) {
                                second = queue[next];
                                // The second element is the next live entry after current, which
                                // can lie several slots further on.
                                if (second >= 0 ? actors[second] == null
                                        : objects[~second] == null) {
                                    next++;
                                    pos++;
                                    continue;
                                }
                            }
                            if (next <= last) {
                                int firstDepth;
                                if (first >= 0)
                                    firstDepth = actors[first].depth + actors[first].worldY;
                                else
                                    firstDepth = (objects[~first].depth
                                            + objects[~first].y);
                                int secondDepth;
                                if (second >= 0)
                                    secondDepth = (actors[second].depth
                                            + actors[second].worldY);
                                else
                                    secondDepth = (objects[~second].depth
                                            + objects[~second].y);
                                // Only a strictly larger key swaps, so entries with equal keys
                                // keep their queue order. Example: an actor at depth 0 with worldY
                                // 80 before one with worldY 40 gives keys 80 and 40, so they swap
                                // and the lower one is drawn later.
                                if (firstDepth > secondDepth) {
                                    queue[current] = second;
                                    queue[next] = first;
                                    sorted = false;
                                }
                                pos++;
                                // Restarts the scan with pos one past the compared pair's start
                                // region.
                                continue scan;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Reached when no live pair remains before last; this pass is over.
                break;
            }
        }
        // The tile region is redrawn only when a tile map is in use (fixedCamera false) and a
        // script moved the camera sharply or edited a tile this frame; loadPending is cleared so
        // opcode 63/15 does not snap the camera again.
        if (!fixedCamera && needsRedraw) {
            loadPending = false;
            redrawTileRegion();
        }
        // Swaps activeBank and nextBank, writes two zero values with writeBits, then points
        // writing at nextBank for the next frame's commands.
        int bank = activeBank;
        activeBank = nextBank;
        nextBank = bank;
        writeBits(0, 31);
        writeBits(0, 31);
        setWriteSlot(nextBank);
    }

    /**
     * Reads a zero-terminated string from the script at pc, turning each byte into one char, and
     * leaves pc just past the terminator; "ab\0" advances pc by 3.
     */
    private String readString() {
        StringBuffer buffer = new StringBuffer();
        while (scriptData[pc] != 0)
            buffer.append((char) scriptData[pc++]);
        pc++;
        return buffer.toString();
    }

    /**
     * Operand reader shared by most opcodes: reads one signed byte, and if the lowest bit of
     * operandFlags is set treats it as a variable reference. Shifting operandFlags after every
     * read gives each operand its own bit in order; with operandFlags -1 every operand is indirect
     * because the arithmetic shift keeps it -1.
     */
    private int readByteOperand() {
        int value = scriptData[pc++];
        if ((operandFlags & 1) != 0)
            value = resolveValue(value);
        operandFlags >>= 1;
        return value;
    }

    private int readShortOperand() {
        // Little-endian 16-bit operand with a signed high byte, so 0x34, 0x12 gives 0x1234 and
        // 0x00, 0x80 gives -32768; callers that need an address mask with 65535.
        int value = scriptData[pc + 1] << 8 | scriptData[pc] & 255;
        pc += 2;
        if ((operandFlags & 1) != 0)
            value = resolveValue(value);
        operandFlags >>= 1;
        return value;
    }

    private int readIntOperand() {
        // Little-endian 32-bit operand assembled from the top byte down, each lower byte masked to
        // 0..255.
        int value = scriptData[pc + 3] << 8 | scriptData[pc + 2] & 255;
        value = value << 8 | scriptData[pc + 1] & 255;
        value = value << 8 | scriptData[pc] & 255;
        pc += 4;
        // Only the low 8 bits of an indirect value select a variable.
        if ((operandFlags & 1) != 0)
            value = resolveValue(value);
        operandFlags >>= 1;
        return value;
    }

    /**
     * Maps a variable reference to its value by the low 8 bits: 0..59 read the globals, 60..119
     * this actor's localVars from 0, 120..127 globals 57..64, and 128..255 the target actor's
     * localVars from 0. Signed script bytes -128..-1 thus reach the target range after masking:
     * byte -128 reads localVars[0] of actors[targetId].
     */
    private int resolveValue(int operand) {
        int index = operand & 255;
        if (index < 60)
            return variables[index];
        if (index < 120)
            return localVars[index - 60];
        if (index < 128)
            return variables[index - 120 + 57];
        // Any failure of the target access, such as targetId -1 or an empty slot, reads as 0.
        try {
            return actors[targetId].localVars[index - 128];
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Writes value to the variable chosen by the same ranges resolveValue reads, so a reference
     * stores to exactly where it was read from.
     */
    private void storeValue(int operand, int value) {
        operand &= 255;
        if (operand < 60)
            variables[operand] = value;
        else if (operand < 120)
            localVars[operand - 60] = value;
        else if (operand < 128)
            variables[operand - 120 + 57] = value;
        else {
            // A write to a missing target is silently dropped.
            try {
                actors[targetId].localVars[operand - 128] = value;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Converts a distance in 1/64 tile units to the 1/128-pixel fixed point used for fixedX: with
     * 16-pixel tiles, 32 units give 32 * 16 << 1 = 1024, which is 8 pixels after >> 7.
     */
    private int fixedFromCellX(int cells) {
        return cells * tileWidth << 1;
    }

    private int fixedFromCellY(int cells) {
        return cells * tileHeight << 1;
    }

    /**
     * Inverse of fixedFromCellY, from fixed point back to 1/64 tile units, truncated by integer
     * division; with 16-pixel tiles, worldY 24 stored as 3072 gives 1536 / 16 = 96, one and a half
     * tiles.
     */
    private int cellFromFixedY(int fixed) {
        fixed >>= 1;
        return fixed / tileHeight;
    }

    /**
     * Same conversion as cellFromFixedY along X, using this actor's tileWidth.
     */
    private int cellFromFixedX(int fixed) {
        fixed >>= 1;
        return fixed / tileWidth;
    }

    /**
     * Selects frameId and recomputes the bounding rectangle from worldX/worldY plus the frame's
     * offset and size in animationData, so it must run after any position change that should
     * affect culling or collision.
     */
    private void setFrame(short frameId) {
        frame = frameId;
        boundLeft = (short) (worldX + animationData.getOffsetX(frame));
        boundTop = (short) (worldY + animationData.getOffsetY(frame));
        boundRight = (short) (boundLeft + animationData.getWidth(frame));
        boundBottom = (short) (boundTop + animationData.getHeight(frame));
    }

    /**
     * Decides whether this actor's current bounds should be drawn and stores the screen position
     * in screenX and screenY. Nothing is visible until a script has placed the camera.
     * Screen-relative actors (screenRelative non-zero) are placed by cameraOffsetX/Y and never
     * culled; world actors are culled against the camera clip area. Leaves visible at 1 or 0 for
     * opcode 63/75.
     */
    private boolean isVisible() {
        visible = 0;
        if (!cameraReady)
            return false;
        if (screenRelative == 0) {
            screenX = (short) (worldX - cameraX);
            screenY = (short) (worldY - cameraY);
            if (boundLeft > cameraX + clipWidth)
                return false;
            if (boundTop > cameraY + clipHeight)
                return false;
            // Rejects only when both edges are left of the camera, so a rectangle overlapping the
            // left edge still draws.
            if (boundLeft < cameraX && boundRight < cameraX)
                return false;
            if (boundTop < cameraY && boundBottom < cameraY)
                return false;
        } else {
            screenX = (short) (worldX + cameraOffsetX);
            screenY = (short) (worldY + cameraOffsetY);
        }
        visible = 1;
        return true;
    }

    /**
     * Emits a frame command at the position isVisible computed, with the flag telling the renderer
     * whether coordinates are screen-relative.
     */
    private void draw() {
        if (!isVisible())
            return;
        writeFrameCommand(screenRelative != 0, frame, screenX, screenY);
        commandsWritten = true;
    }

    /**
     * Emits a text command after giving the actor bounds around its anchor so culling and
     * collision see the text's extent. Kinds 3 and 4 size the box from the measured string; other
     * kinds leave it as a single point at worldX, worldY. alignX or alignY 1 centres the box on
     * the anchor and 2 puts it entirely left of or above the anchor.
     */
    private void drawText(int kind, int alignX, int alignY, int textId, int option) {
        boundLeft = boundRight = worldX;
        boundTop = boundBottom = worldY;
        if (kind == 4 || kind == 3) {
            // Width of the string in pixels as measured by getStringWidth; the height for the
            // vertical box is measured separately below.
            int size = getStringWidth(textId);
            switch (alignX) {
                case 0:
                    boundRight += size;
                case 1:
                    boundLeft -= size >> 1;
                    boundRight += size >> 1;
                    break;
                case 2:
                    boundLeft -= size;
                    break;
            }
            size = getStringHeight(textId);
            switch (alignY) {
                case 0:
                    boundBottom += size;
                    boundTop -= size >> 1;
                    boundBottom += size >> 1;
                    break;
                case 1:
                    boundTop -= size >> 1;
                    boundBottom += size >> 1;
                    break;
                case 2:
                    boundTop -= size;
                    break;
            }
        }
        if (!isVisible())
            return;
        writeTextCommand(screenRelative != 0, kind, screenX, screenY, alignX,
                alignY, textId, option);
        commandsWritten = true;
    }

    /**
     * Emits a filled or outlined rectangle command of the given pixel size aligned around the
     * actor's position, updating bounds to the rectangle. Example: width 20 with alignX 1 at
     * worldX 100 gives bounds 90..110.
     */
    private void drawBox
            (short kind, short width, short height, short alignX, short alignY) {
        short savedX = worldX;
        short savedY = worldY;
        boundRight = (boundLeft = worldX);
        boundBottom = (boundTop = worldY);
        if (alignX == 1)
            boundLeft -= width >> 1;
        else if (alignX == 2)
            boundLeft -= width;
        boundRight = (short) (boundLeft + width);
        if (alignY == 1)
            boundTop -= height >> 1;
        else if (alignY == 2)
            boundTop -= height;
        boundBottom = (short) (boundTop + height);
        // worldX/Y are moved to the rectangle's top-left only for isVisible, so screenX/Y come out
        // as that corner, then restored so the actor itself does not move.
        worldX = boundLeft;
        worldY = boundTop;
        boolean shown = isVisible();
        worldX = savedX;
        worldY = savedY;
        if (!shown)
            return;
        writeRectCommand(screenRelative != 0, kind, screenX, screenY, width,
                height);
        commandsWritten = true;
    }

    /**
     * Hands one command bank to runCommands for painting. With reuse false, savedBank and
     * activeBank swap first, so the bank updateActors most recently made active is read and kept
     * in savedBank; with reuse true the same saved bank is replayed, as when only a repaint is
     * needed.
     */
    public static void drawCommands(ScreenBuffer screen,
                                 boolean reuse) {
        if (!reuse) {
            int bank = savedBank;
            savedBank = activeBank;
            activeBank = bank;
        }
        setReadSlot(savedBank);
        runCommands(screen, animationData);
    }

    /**
     * Loads record 1 of the named RecordStore into saveData and returns true on success. It
     * returns false without touching the loading screen flag if the store is missing, empty,
     * record 1 cannot be read into the 200-byte buffer, or closing fails; the calls to
     * repaintAndWait advance the loading bar through fixed steps.
     */
    private static boolean loadRecordStore() {
        loading = true;
        repaintAndWait(0);
        repaintAndWait(5);
        repaintAndWait(10);
        repaintAndWait(15);
        RecordStore store = null;
        int records = 0;
        try {
            // false means the store is not created if absent; that case throws and is reported as
            // no save.
            store = RecordStore.openRecordStore("Elocom", false);
            records = store.getNumRecords();
        } catch (Exception exception) {
            loading = false;
            return false;
        }
        if (records == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
            loading = false;
            return false;
        }
        try {
            // Copies record 1 into saveData from offset 0; a record longer than the buffer throws
            // and counts as failure.
            store.getRecord(1, saveData, 0);
            repaintAndWait(80);
        } catch (Exception exception) {
            loading = false;
            return false;
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception exception) {
            loading = false;
            return false;
        }
        repaintAndWait(85);
        repaintAndWait(90);
        repaintAndWait(95);
        loading = false;
        // The loading screen is hidden only on success.
        GameEngine.showLoading = false;
        return true;
    }

    /**
     * Writes saveData as record 1 of the store and returns whether the write succeeded; closing
     * errors do not change the result. The loading screen is hidden afterwards whether or not the
     * write worked.
     */
    private static boolean saveRecordStore() {
        RecordStore store = null;
        loading = true;
        repaintAndWait(0);
        repaintAndWait(5);
        repaintAndWait(10);
        repaintAndWait(15);
        boolean saved = true;
        try {
            try {
                // Deleting first normally leaves a new empty store, so addRecord creates record 1;
                // the setRecord branch covers a store that survived the delete. A failed delete,
                // such as when no store exists yet, is ignored.
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception exception) {
            }
            store = RecordStore.openRecordStore("Elocom", true);
            int records = store.getNumRecords();
            if (records > 0)
                store.setRecord(1, saveData, 0, saveData.length);
            else
                store.addRecord(saveData, 0, saveData.length);
            // Logs the saved size to the error stream.
            System.err.println
                    ("rmssize: " + saveData.length);
            repaintAndWait(80);
        } catch (Exception exception) {
            saved = false;
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception exception) {
        }
        repaintAndWait(85);
        repaintAndWait(90);
        repaintAndWait(95);
        loading = false;
        GameEngine.showLoading = false;
        return saved;
    }

    /**
     * Snaps the actor to the centre of its current cell on X, with the fixed-point position
     * matching: cellX 3 with 16-pixel tiles gives worldX 56 and fixedX 7168. frame becomes -1, so
     * the actor is not culled until setFrame runs again.
     */
    private void updateWorldX() {
        frame = -1;
        cellOffsetX = (short) (tileWidth >> 1);
        worldX = (short) (cellX * tileWidth + cellOffsetX);
        fixedX = worldX << 7;
    }

    /**
     * Y counterpart of updateWorldX, centring on cellY with the same frame reset.
     */
    private void updateWorldY() {
        frame = -1;
        cellOffsetY = (short) (tileHeight >> 1);
        worldY = (short) (cellY * tileHeight + cellOffsetY);
        fixedY = worldY << 7;
    }

    // pushes the caller and the return address, then jumps the given actor to jumpTarget
    private boolean saveCallFrame(int actorIndex) {
        // Each frame takes three bytes: the caller's id, then the high and low byte of the
        // callee's pc, which is just past the call's operands. 96 bytes hold 32 nested calls.
        // Every call shown passes selfId, which returns false so the calling loop keeps going.
        callStack[callStackTop++] = (byte) selfId;
        int returnPc = actors[actorIndex].pc;
        callStack[callStackTop++] = (byte) (returnPc >> 8);
        callStack[callStackTop++] = (byte) returnPc;
        // The callee resumes at jumpTarget, which the calling opcode has just read.
        actors[actorIndex].pc = jumpTarget;
        if (actorIndex == selfId)
            return false;
        currentActor = actorIndex;
        return true;
    }

    /**
     * Creates a child actor at bytecode offset startPc, makes it the spawner's target, and queues
     * it. It reuses the highest empty slot below spriteCount; otherwise it takes a new slot, up to
     * 199 actors, and if none is left it returns with targetId -1 and nothing spawned. The child
     * is unplaced (worldX -1), so it runs every frame until a script gives it a position.
     */
    private void spawnActor(int startPc, int newDepth) {
        targetId = -1;
        for (int slot = 0; slot < spriteCount; slot++) {
            if (actors[slot] == null)
                targetId = (short) slot;
        }
        if (targetId == -1) {
            if (spriteCount >= 199)
                return;
            targetId = (short) spriteCount;
            queue[spriteCount + objectCount] = targetId;
            spriteCount++;
        }
        actors[targetId] = new ScriptActor(startPc, targetId);
        actors[targetId].worldX = -1;
        // parentId lets the child read its spawner's id through opcode 63/131.
        actors[targetId].parentId = selfId;
        actors[targetId].depth = newDepth;
        enqueueActor(targetId);
    }

    /**
     * Removes id and every dead entry (freed actor or object) from the queue, then appends id at
     * the tail. When a removed entry lies before updateActors' cursor, queueIndex moves back one
     * so the entry now under the cursor is not skipped; pos is also moved back so the entry
     * shifted into pos is examined.
     */
    private void enqueueActor(int id) {
        for (int pos = 0; pos < queueSize; pos++) {
            if (queue[pos] == id
                    || (queue[pos] >= 0 ? actors[queue[pos]] == null
                    : objects[~queue[pos]] == null)) {
                System.arraycopy(queue, pos + 1, queue, pos,
                        queueSize - pos - 1);
                // The freed tail slot is zeroed, which is actor 0's id, but queueSize has already
                // shrunk past it.
                queue[--queueSize] = 0;
                if (queueIndex > pos)
                    queueIndex--;
                pos--;
            }
        }
        queue[queueSize++] = (short) id;
        // An object stamped behind the stamping actor (smaller depth + y) is appended at the tail
        // out of order, so its first draw is skipped until the end-of-frame sort has moved it.
        if (id < 0) {
            int ownDepth = depth + worldY;
            int objectDepth
                    = objects[~id].depth + objects[~id].y;
            if (objectDepth < ownDepth)
                objects[~id].skipDraw = true;
        }
    }

    /**
     * Clears every object whose anchor lies in the one-tile rectangle starting at x, y and leaves
     * the count in result; with 16-pixel tiles and x 32, objects at x 32..47 are removed.
     */
    private void removeObjectsAt(int x, int y) {
        result = 0;
        for (int n = 0; n < objectCount; n++) {
            if ((objects[n] != null)
                    && (objects[n].x >= x)
                    && (objects[n].x < x + tileWidth)
                    && (objects[n].y >= y)
                    && (objects[n].y < y + tileHeight)) {
                objects[n] = null;
                result++;
            }
        }
    }

    /**
     * Draws one step of a frame animation. Operands are base frame, step count, step size, delay
     * (negative for backward play) and a part mask. A step shows stepSize consecutive frames
     * starting at baseFrame + frameOffset, each drawn only if its mask bit is set, lowest bit
     * first, and the actor's bounds become the union of the drawn parts. The step advances when
     * animationCounter counts down to zero. Example: base 10, count 4, size 2, delay 3 shows
     * frames 10-11 for three calls, then 12-13, up to 16-17, then wraps. The repeat argument does
     * not affect the result.
     */
    private void updateAnimation(boolean repeat) {
        short left = 0;
        short right = 0;
        short top = 0;
        short bottom = 0;
        short baseFrame = (short) readByteOperand();
        short stepCount = (short) readByteOperand();
        short stepSize = (short) readByteOperand();
        boolean hasBounds = false;
        int delay = readByteOperand();
        boolean backwards = false;
        if (delay < 0) {
            backwards = true;
            delay = -delay;
        }
        // A new base frame or direction restarts the animation: forward from offset 0, backward
        // from the last step, (count - 1) * size. The counter is also reloaded once it has run
        // out.
        if (baseFrame != lastBaseFrame || reverse != backwards
                || animationCounter <= 0) {
            animationCounter = (byte) delay;
            if (baseFrame != lastBaseFrame || reverse != backwards)
                frameOffset = (backwards ? (short) ((stepCount - 1) * stepSize)
                        : (short) 0);
        }
        reverse = backwards;
        int mask = readByteOperand();
        lastBaseFrame = baseFrame;
        // The frame is chosen before the offset moves, so this call draws the current step and the
        // next call draws the advanced one.
        short frameId = (short) (frameOffset + baseFrame);
        // Delay 1 advances every call; delay 0 reloads the counter to 0, which drops to -1 and
        // never hits zero, so the animation holds its current step.
        animationCounter--;
        if (animationCounter == 0) {
            if (backwards)
                frameOffset -= stepSize;
            else
                frameOffset += stepSize;
        }
        // Wraps in both directions: past the last step back to 0, and below 0 to the last step.
        if (frameOffset >= stepCount * stepSize)
            frameOffset = 0;
        if (frameOffset < 0)
            frameOffset = (short) ((stepCount - 1) * stepSize);
        // Each part's bounds come from setFrame, and the union is kept in left, right, top and
        // bottom.
        for (int part = 0; part < stepSize; part++) {
            if ((mask & 1) == 1) {
                setFrame(frameId);
                draw();
                if (!hasBounds) {
                    left = boundLeft;
                    right = boundRight;
                    top = boundTop;
                    bottom = boundBottom;
                    hasBounds = true;
                } else {
                    if (left > boundLeft)
                        left = boundLeft;
                    if (right < boundRight)
                        right = boundRight;
                    if (top > boundTop)
                        top = boundTop;
                    if (bottom < boundBottom)
                        bottom = boundBottom;
                }
            }
            frameId++;
            mask >>>= 1;
        }
        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    // script interpreter: runs this actor's bytecode until it yields
    private boolean runScript(int actorIndex) {
        // Interprets this actor's bytecode from pc until a yield, end or switch of actor. Returns
        // true when the actor has finished (opcode 50), the game quits (63/24) or an exception
        // occurs; false when it yields and resumes at pc next frame. Each instruction byte holds a
        // 6-bit opcode and a 2-bit operand mode; opcode 63 takes a second byte that selects an
        // extended instruction.
        try {
            // Locals shadow the tile size for opcodes that use bare tileWidth; screen mode 63/1
            // updates both copies, while other opcodes read this.tileWidth directly.
            short tileWidth = this.tileWidth;
            short tileHeight = this.tileHeight;
            short cellHitX = 0;
            short cellHitY = 0;
            // Unless a call or return selects another actor, the caller's loop ends after this
            // run.
            currentActor = -1;
            // Re-emits this actor's tints and layer because the previous actor or object in the
            // shared stream may have left different ones.
            writeChannelTintCommand(tintSource0, tintTarget0, 0);
            writeChannelTintCommand(tintSource1, tintTarget1, 1);
            writeChannelTintCommand(tintSource2, tintTarget2, 2);
            writeLayerCommand(layer);
            for (;;) {
                opcode = (short) scriptData[pc++];
                // Mode 0: every operand is an immediate byte. Mode 1 becomes -1, making every
                // operand a variable reference. Mode 2 reads an extra byte whose bits, lowest
                // first, choose which operands are references. Mode 3 keeps flags 3, so only the
                // first two are references.
                operandFlags = ((opcode & 192) >> 6);
                opcode &= 63;
                if (operandFlags == 1)
                    operandFlags = -1;
                else if (operandFlags == 2)
                    operandFlags = scriptData[pc++] & 255;
                switch (opcode) {
                    // Store: destination variable byte, then the source as an immediate byte or,
                    // in any indirect mode, a variable to copy.
                    case 0:
                        storeValue(scriptData[pc++], (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        break;
                    // Branch if result equals the operand. The signed offset byte counts from its
                    // own address, so offset 5 at address 100 jumps to 105; when not taken, pc
                    // just skips the offset byte.
                    case 1: {
                        int value = scriptData[pc++];
                        if (operandFlags != 0)
                            value = resolveValue(value);
                        byte offset = scriptData[pc];
                        if (result == value) {
                            pc += offset;
                            jumpTarget = pc;
                        } else
                            pc++;
                        break;
                    }
                    // Branch if result differs from the operand, with the same relative offset
                    // rules as opcode 1.
                    case 2: {
                        int value = scriptData[pc++];
                        if (operandFlags != 0)
                            value = resolveValue(value);
                        byte offset = scriptData[pc];
                        if (result != value) {
                            pc += offset;
                            jumpTarget = pc;
                        } else
                            pc++;
                        break;
                    }
                    // Stores a 16-bit operand into the variable named by the first byte.
                    case 3:
                        storeValue(scriptData[pc++], readShortOperand());
                        break;
                    // Relative jump by an unsigned byte counted from the offset byte's own
                    // address: forward 0..255 in mode 0, backward in any indirect mode.
                    case 4: {
                        int offset = scriptData[pc] & 255;
                        if (operandFlags != 0)
                            offset = -offset;
                        pc += offset;
                        jumpTarget = pc;
                        break;
                    }
                    // Absolute jump to a 16-bit address; the mask keeps addresses 32768..65535
                    // positive.
                    case 5:
                        jumpTarget = readShortOperand() & 65535;
                        pc = jumpTarget;
                        break;
                    // Equality test: the first byte always names a variable, the second is
                    // immediate or a reference; result is 1 or 0. Opcodes 14 and 16 test less than
                    // and greater than the same way.
                    case 6:
                        if (resolveValue(scriptData[pc++]) == (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]))
                            result = 1;
                        else
                            result = 0;
                        break;
                    // Subroutine call: pushes this actor and the address just after the operand,
                    // then jumps; opcode 15 returns to it.
                    case 7:
                        jumpTarget = readShortOperand() & 65535;
                        saveCallFrame(selfId);
                        break;
                    // Loads result with an immediate byte or a variable's value.
                    case 8:
                        result = scriptData[pc++];
                        if (operandFlags != 0)
                            result = resolveValue(result);
                        break;
                    // Moves by operands in 1/64 tile units through the 1/128-pixel position, so
                    // fractions accumulate. The pixel shift is applied to the bounds, and the
                    // in-cell offset is normalised into 0..tile-1, carrying into cellX/cellY.
                    // Example with 16-pixel tiles: moveX 32 is +8 pixels; worldX 47 becomes 55,
                    // cellOffsetX 15 becomes 23, then 7 with cellX one higher.
                    case 9: {
                        int moveX = readByteOperand();
                        int moveY = readByteOperand();
                        if (moveX != 0)
                            fixedX += fixedFromCellX(moveX);
                        if (moveY != 0)
                            fixedY += fixedFromCellY(moveY);
                        short oldX = worldX;
                        worldX = (short) (fixedX >> 7);
                        short shiftX = (short) (oldX - worldX);
                        short oldY = worldY;
                        worldY = (short) (fixedY >> 7);
                        short shiftY = (short) (oldY - worldY);
                        boundLeft -= shiftX;
                        boundRight -= shiftX;
                        boundTop -= shiftY;
                        boundBottom -= shiftY;
                        cellOffsetX -= shiftX;
                        while (cellOffsetX < 0) {
                            cellOffsetX += this.tileWidth;
                            cellX--;
                        }
                        while (cellOffsetX >= this.tileWidth) {
                            cellOffsetX -= this.tileWidth;
                            cellX++;
                        }
                        cellOffsetY -= shiftY;
                        while (cellOffsetY < 0) {
                            cellOffsetY += this.tileHeight;
                            cellY--;
                        }
                        while (cellOffsetY >= this.tileHeight) {
                            cellOffsetY -= this.tileHeight;
                            cellY++;
                        }
                        break;
                    }
                    // Adds the second operand to a variable; the sum is stored and also left in
                    // result for branches. Opcode 12 subtracts the same way.
                    case 10: {
                        byte var = scriptData[pc++];
                        result = (resolveValue(var)
                                + (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        storeValue(var, result);
                        break;
                    }
                    // Increments a variable and leaves the new value in result; opcode 20
                    // decrements the same way.
                    case 11: {
                        byte var = scriptData[pc++];
                        result = resolveValue(var) + 1;
                        storeValue(var, result);
                        break;
                    }
                    case 12: {
                        byte var = scriptData[pc++];
                        result = (resolveValue(var)
                                - (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        storeValue(var, result);
                        break;
                    }
                    // Jumps back to the position marked by opcode 22, forming a simple loop
                    // without using the call stack.
                    case 13:
                        pc = savedPc;
                        break;
                    case 14:
                        if (resolveValue(scriptData[pc++]) < (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]))
                            result = 1;
                        else
                            result = 0;
                        break;
                    // Pops three bytes in reverse order of saveCallFrame: low byte, high byte,
                    // then caller id. If the caller is another actor, control returns to it
                    // through updateActors' loop; otherwise execution continues here.
                    case 15: {
                        // return from a call made with saveCallFrame
                        callStackTop--;
                        int address = callStack[callStackTop--] & 255;
                        address |= (callStack[callStackTop--] & 255) << 8;
                        byte caller = callStack[callStackTop];
                        actors[selfId].pc = address & 65535;
                        if (caller != selfId) {
                            currentActor = caller;
                            return false;
                        }
                        break;
                    }
                    case 16:
                        if (resolveValue(scriptData[pc++]) > (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]))
                            result = 1;
                        else
                            result = 0;
                        break;
                    // Yield: pc already points past this opcode, so the actor resumes there next
                    // frame.
                    case 17:
                        return false;
                    // Places the actor relative to the visible area. The anchor's low two bits
                    // choose the horizontal edge (1 centre, 2 or 3 far edge) and bits 2-3 the
                    // vertical edge the same way, using the clip area for world actors and the
                    // whole view for screen-relative ones. World actors then add the camera
                    // position. Example: anchor 5 with clipWidth 176 and operand 0 gives posX 88 +
                    // cameraX.
                    case 18: {
                        int posX = readByteOperand();
                        int posY = readByteOperand();
                        int anchor = readByteOperand() & 255;
                        switch (anchor & 3) {
                            case 1:
                                if (screenRelative == 0)
                                    posX += clipWidth >> 1;
                                else
                                    posX += viewWidth >> 1;
                                break;
                            case 2:
                            case 3:
                                if (screenRelative == 0)
                                    posX += clipWidth;
                                else
                                    posX += viewWidth;
                                break;
                        }
                        switch (anchor & 12) {
                            case 4:
                                if (screenRelative == 0)
                                    posY += clipHeight >> 1;
                                else
                                    posY += viewHeight >> 1;
                                break;
                            case 8:
                            case 12:
                                if (screenRelative == 0)
                                    posY += clipHeight;
                                else
                                    posY += viewHeight;
                                break;
                        }
                        if (screenRelative == 0) {
                            posX += cameraX;
                            posY += cameraY;
                        }
                        posX -= cameraOffsetX;
                        posY -= cameraOffsetY;
                        worldX = (short) posX;
                        worldY = (short) posY;
                        fixedX = worldX << 7;
                        fixedY = worldY << 7;
                        // Cell position is rebuilt from pixels so later cell-based opcodes agree
                        // with the new position; the guard avoids dividing by a zero tile size.
                        if (this.tileWidth > 0 && this.tileHeight > 0) {
                            cellX = (short) (worldX / this.tileWidth);
                            cellY = (short) (worldY / this.tileHeight);
                            cellOffsetX = (short) (worldX % this.tileWidth);
                            cellOffsetY = (short) (worldY % this.tileHeight);
                        }
                        break;
                    }
                    // Key-press branch through GameState.pressed. A positive key jumps when the
                    // press is set and consumes it; a negative key jumps while that key is not
                    // pressed and leaves the state alone. Key 0 can only be tested positively,
                    // since -0 is 0.
                    case 19: {
                        int flag = readByteOperand();
                        jumpTarget = readShortOperand() & 65535;
                        if (flag < 0) {
                            if (GameState.pressed[-flag] == 0)
                                pc = jumpTarget;
                        } else if (GameState.pressed[flag] != 0) {
                            pc = jumpTarget;
                            GameState.pressed[flag] = 0;
                        }
                        break;
                    }
                    case 20: {
                        byte var = scriptData[pc++];
                        result = resolveValue(var) - 1;
                        storeValue(var, result);
                        break;
                    }
                    // Copies result into a variable.
                    case 21:
                        storeValue(scriptData[pc++], result);
                        break;
                    // Marks the current position for opcode 13 to return to.
                    case 22:
                        savedPc = pc;
                        break;
                    case 23: {
                        byte var = scriptData[pc++];
                        storeValue(var, resolveValue(var) * (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        break;
                    }
                    // Integer division truncating toward zero; a zero divisor leaves the variable
                    // unchanged.
                    case 24: {
                        byte var = scriptData[pc++];
                        int divisor = scriptData[pc++];
                        if (operandFlags != 0)
                            divisor = resolveValue(divisor);
                        if (divisor != 0)
                            storeValue(var, resolveValue(var) / divisor);
                        break;
                    }
                    // Sets the frame, draws it and keeps running; opcode 26 does the same and then
                    // yields.
                    case 25:
                        setFrame((short) (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        draw();
                        break;
                    case 26:
                        setFrame((short) (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        draw();
                        return false;
                    // Text ids in the bytecode are two higher than the ids the text helpers use,
                    // and every text opcode subtracts 2. Java evaluates arguments left to right,
                    // so the operands are read in the order text id, horizontal alignment,
                    // vertical alignment.
                    case 27: {
                        int textId = readByteOperand() - 2;
                        drawText(3, readByteOperand(), readByteOperand(),
                                textId, -32768);
                        break;
                    }
                    // Reads entry index of a 16-bit little-endian table stored in scriptData at
                    // base, sign-extended by its high byte; entry 3 lives at base + 6.
                    case 28: {
                        byte var = scriptData[pc++];
                        int base = readShortOperand() & 65535;
                        int offset = readByteOperand() << 1;
                        storeValue(var, (scriptData[base + offset] & 255)
                                + (scriptData[base + offset + 1] << 8));
                        break;
                    }
                    // Reads a signed byte from a byte table in scriptData at base + index.
                    case 29: {
                        byte var = scriptData[pc++];
                        int base = readShortOperand() & 65535;
                        int offset = readByteOperand();
                        storeValue(var, scriptData[base + offset]);
                        break;
                    }
                    // Left shift of a variable; opcode 31 shifts right arithmetically, keeping the
                    // sign.
                    case 30: {
                        byte var = scriptData[pc++];
                        storeValue(var, resolveValue(var) << (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        break;
                    }
                    case 31: {
                        byte var = scriptData[pc++];
                        storeValue(var, resolveValue(var) >> (operandFlags != 0
                                ? resolveValue(scriptData[pc++])
                                : scriptData[pc++]));
                        break;
                    }
                    // Sets the box colour components, each masked to 0..255.
                    case 32:
                        boxRed = (short) (readByteOperand() & 255);
                        boxGreen = (short) (readByteOperand() & 255);
                        boxBlue = (short) (readByteOperand() & 255);
                        break;
                    // Box with size in 1/64 tile units: with 16-pixel tiles, width 64 is 16
                    // pixels. A non-zero size that rounds below one pixel is drawn as 1 pixel, and
                    // a zero size draws nothing. A zero first operand selects kind 7, any other
                    // value kind 6.
                    case 33: {
                        int outline = readShortOperand();
                        int width = readShortOperand();
                        int scaledWidth = fixedFromCellX(width) >> 7;
                        int boxWidth = scaledWidth == 0 && width > 0 ? 1 : scaledWidth;
                        int height = readShortOperand();
                        int scaledHeight = fixedFromCellY(height) >> 7;
                        int boxHeight = scaledHeight == 0 && height > 0 ? 1 : scaledHeight;
                        int alignX = readShortOperand();
                        int alignY = readShortOperand();
                        int kind;
                        if (outline == 0)
                            kind = 7;
                        else
                            kind = 6;
                        if (boxHeight != 0 && boxWidth != 0)
                            drawBox((short) kind, (short) boxWidth, (short) boxHeight,
                                    (short) alignX, (short) alignY);
                        break;
                    }
                    // Places the actor at the centre of a cell given in whole tiles.
                    case 34:
                        cellX = (short) readShortOperand();
                        cellY = (short) readShortOperand();
                        updateWorldX();
                        updateWorldY();
                        break;
                    // Places the actor at a position given in 1/64 tile units, deriving pixels,
                    // cell and in-cell offset; with 16-pixel tiles, 96 gives worldX 24, cellX 1
                    // and offset 8.
                    case 35:
                        frame = -1;
                        fixedX = fixedFromCellX(readShortOperand());
                        fixedY = fixedFromCellY(readShortOperand());
                        worldX = (short) (fixedX >> 7);
                        worldY = (short) (fixedY >> 7);
                        cellX = (short) (worldX / tileWidth);
                        cellY = (short) (worldY / tileHeight);
                        cellOffsetX
                                = (short) (worldX - cellX * tileWidth);
                        cellOffsetY
                                = (short) (worldY - cellY * tileHeight);
                        break;
                    // Sets all three tint channels to one source/target pair and emits a single
                    // combined tint command.
                    case 36: {
                        short source = (short) readByteOperand();
                        tintSource2 = source;
                        tintSource1 = source;
                        tintSource0 = source;
                        short target = (short) readByteOperand();
                        tintTarget2 = target;
                        tintTarget1 = target;
                        tintTarget0 = target;
                        writeTintCommand(tintSource0, tintTarget0);
                        break;
                    }
                    // Range jump table. After value, low and high comes a default 16-bit offset,
                    // followed by one offset per value from low to high, all relative to
                    // tableStart, the address of the default. An in-range value reads the entry at
                    // tableStart + 2 + (value - low) * 2; any other reads the default. Example:
                    // low 3, high 5, value 4 reads the entry at tableStart + 4.
                    case 37: {
                        int value = readByteOperand();
                        int low = readShortOperand();
                        int high = readShortOperand();
                        int tableStart = pc;
                        if (value >= low && value <= high) {
                            pc += (value - low << 1) + 2;
                            pc = tableStart + readShortOperand();
                            jumpTarget = pc;
                        } else
                            pc = tableStart + readShortOperand();
                        break;
                    }
                    // Writes a byte into a script data table; the change lasts until the next
                    // script load.
                    case 38: {
                        int value = readByteOperand();
                        int base = readShortOperand() & 65535;
                        int offset = readByteOperand();
                        scriptData[base + offset] = (byte) value;
                        break;
                    }
                    // Writes a 16-bit little-endian table entry, the counterpart of opcode 28.
                    case 39: {
                        int value = readByteOperand();
                        int base = readShortOperand() & 65535;
                        int offset = readByteOperand() << 1;
                        scriptData[base + offset] = (byte) value;
                        scriptData[base + offset + 1] = (byte) (value >> 8);
                        break;
                    }
                    // Converts pixels to 1/64 tile units using the tile height (opcode 41 uses the
                    // width): 8 pixels with 16-pixel tiles give 32.
                    case 40:
                        storeValue(scriptData[pc++],
                                (readByteOperand() << 6) / this.tileHeight);
                        break;
                    case 41:
                        storeValue(scriptData[pc++],
                                (readByteOperand() << 6) / this.tileWidth);
                        break;
                    // Turns a 32-bit relative offset into an absolute address, counted from the
                    // last byte of the offset field: offset 10 with that byte at 200 stores 210.
                    case 42: {
                        byte var = scriptData[pc++];
                        int offset = scriptData[pc++] & 255;
                        offset |= (scriptData[pc++] & 255) << 8;
                        offset |= (scriptData[pc++] & 255) << 16;
                        offset |= (scriptData[pc++] & 255) << 24;
                        storeValue(var, offset + (pc - 1));
                        break;
                    }
                    // Draws an animation step and yields; opcode 63/123 draws without yielding.
                    case 43:
                        updateAnimation(false);
                        return false;
                    // Collision probe. It picks a point on the actor's bounds, shifted by offsets
                    // in 1/64 tile units, looks up that map cell in collisionMap and leaves the
                    // byte in result, or 96 outside the map. Anchor 0 is the centre, 1
                    // bottom-left, 2 bottom-right, 3 top-centre, 4 bottom-centre, 5 the actor's
                    // position without a frame change; other values use the position without the
                    // offsets. The probed cell stays in cellHitX/Y for opcode 63/149 during this
                    // run.
                    case 44: {
                        short shiftX = (short) (fixedFromCellX(readByteOperand()) >> 7);
                        short shiftY = (short) (fixedFromCellY(readByteOperand()) >> 7);
                        int frameId = readByteOperand();
                        int anchor = readByteOperand();
                        if (frameId != -1 && anchor != 5)
                            setFrame((short) frameId);
                        short pointX;
                        short pointY;
                        switch (anchor) {
                            case 0:
                                pointX = (short) (((boundLeft + boundRight) >> 1) + shiftX);
                                pointY = (short) (((boundTop + boundBottom) >> 1) + shiftY);
                                break;
                            case 1:
                                pointX = (short) (shiftX + boundLeft);
                                pointY = (short) (shiftY + boundBottom);
                                break;
                            case 2:
                                pointX = (short) (shiftX + boundRight);
                                pointY = (short) (shiftY + boundBottom);
                                break;
                            case 3:
                                pointX = (short) (((boundLeft + boundRight) >> 1) + shiftX);
                                pointY = (short) (shiftY + boundTop);
                                break;
                            case 4:
                                pointX = (short) (((boundLeft + boundRight) >> 1) + shiftX);
                                pointY = (short) (shiftY + boundBottom);
                                break;
                            case 5:
                                pointX = (short) (shiftX + worldX);
                                pointY = (short) (shiftY + worldY);
                                break;
                            default:
                                pointX = worldX;
                                pointY = worldY;
                        }
                        // Screen-relative actors are converted to world pixels so the map lookup
                        // uses world cells.
                        if (screenRelative != 0) {
                            pointX += cameraX + cameraOffsetX;
                            pointY += cameraY + cameraOffsetY;
                        }
                        cellHitX = (short) (pointX / tileWidth);
                        cellHitY = (short) (pointY / tileHeight);
                        int index = tileIndex(cellHitX, cellHitY, -1);
                        if (index < mapCellCount && index >= 0)
                            result = collisionMap[index];
                        else
                            result = 96;
                        break;
                    }
                    // Selects the target actor that 128+ variable references, removal and queries
                    // act on; negative values name stamped objects.
                    case 45:
                        targetId = (short) resolveValue(scriptData[pc++]);
                        break;
                    // Like opcode 19 but on GameState.pressedAt, compared against frameCounter. A
                    // negative index also jumps when the recorded frame is later than the current
                    // one.
                    case 46: {
                        int index = readByteOperand();
                        jumpTarget = readShortOperand() & 65535;
                        if (index < 0) {
                            if (GameState.pressedAt[-index] == 0
                                    || GameState.pressedAt[-index] > GameState.frameCounter)
                                pc = jumpTarget;
                        } else if (GameState.pressedAt[index] != 0) {
                            pc = jumpTarget;
                            GameState.pressedAt[index] = 0;
                        }
                        break;
                    }
                    // Jumps while key index is held (held value 1); a negative index jumps while
                    // it is not held (held value 0).
                    case 47: {
                        int index = readByteOperand();
                        jumpTarget = readShortOperand() & 65535;
                        int expected = 1;
                        if (index < 0) {
                            expected = 0;
                            index = -index;
                        }
                        if (GameState.held[index] == expected)
                            pc = jumpTarget;
                        break;
                    }
                    // Names read here and by opcodes 51, 54, 55, 63/0 and 63/16 are only used at
                    // the next scene load (opcode 63/11).
                    case 48:
                        sceneName = readString();
                        break;
                    // Spawns a child at a 16-bit address with depth n << 16 and requests a full
                    // sort, so the new queue entry is moved into place before the next frame is
                    // drawn.
                    case 49: {
                        int newDepth = readByteOperand();
                        spawnActor(readShortOperand() & 65535, newDepth << 16);
                        waitTicks = 1000;
                        break;
                    }
                    // End of script: updateActors frees this actor's slot.
                    case 50:
                        return true;
                    case 51:
                        backgroundName = readString();
                        dirty = true;
                        break;
                    case 52:
                        GameState.advance(false);
                        break;
                    case 53:
                        spawnActor(readShortOperand() & 65535, 0);
                        break;
                    // "*" turns the second tile layer off; any other name turns it on and marks
                    // the scene dirty.
                    case 54:
                        secondTilesName = readString();
                        if (secondTilesName.equals("*")) {
                            secondTiles = null;
                            mapUsesTwoLayers = false;
                        } else {
                            dirty = true;
                            mapUsesTwoLayers = true;
                        }
                        break;
                    case 55:
                        secondMapName = readString();
                        break;
                    // Extended opcodes: most end with continue to fetch the next instruction; 226
                    // and 227 break out of the inner switch into the shared map-layout code after
                    // it.
                    case 63: {
                        switch (opcode = (short) (scriptData[pc++] & 255)) {
                            case 0:
                                overlayName = readString();
                                dirty = true;
                                continue;
                            case 1:
                                // Screen mode. Mode 0 uses map tiles with no offset. Modes 1, 2
                                // and 3 divide the view into an 8, 16 or 15 tile grid and centre
                                // it; modes 4-6 use map tiles centred horizontally, and place the
                                // origin above the top edge, at the vertical centre, or near the
                                // bottom. Any mode other than 0 turns off culling (state -1).
                                // Example: mode 1 with a 180-pixel wide view gives 22-pixel tiles
                                // and cameraOffsetX (180 - 176) >> 1 = 2.
                                screenRelative = (byte) readByteOperand();
                                if (screenRelative != 0)
                                    state = -1;
                                switch (screenRelative) {
                                    case 0:
                                        this.tileWidth = (short) tilePixelWidth;
                                        this.tileHeight = (short) tilePixelHeight;
                                        cameraOffsetX = 0;
                                        cameraOffsetY = 0;
                                        break;
                                    case 1:
                                        this.tileWidth = (short) (viewWidth >> 3);
                                        this.tileHeight = (short) (viewHeight >> 3);
                                        cameraOffsetX = (short) (viewWidth - (this.tileWidth << 3) >> 1);
                                        cameraOffsetY = (short) (viewHeight - (this.tileHeight << 3) >> 1);
                                        break;
                                    case 2:
                                        this.tileWidth = (short) (viewWidth >> 4);
                                        this.tileHeight = (short) (viewHeight >> 4);
                                        cameraOffsetX = (short) (viewWidth - (this.tileWidth << 4) >> 1);
                                        cameraOffsetY = (short) (viewHeight - (this.tileHeight << 4) >> 1);
                                        break;
                                    case 3:
                                        this.tileWidth = (short) (viewWidth / 15);
                                        this.tileHeight = (short) (viewHeight / 15);
                                        cameraOffsetX = (short) (viewWidth - this.tileWidth * 15 >> 1);
                                        cameraOffsetY = (short) (viewHeight - this.tileHeight * 15 >> 1);
                                        break;
                                    case 4:
                                        this.tileWidth = (short) tilePixelWidth;
                                        this.tileHeight = (short) tilePixelHeight;
                                        cameraOffsetX = (short) (viewWidth - tilePixelWidth >> 1);
                                        cameraOffsetY = (short) (-tilePixelHeight >> 1);
                                        break;
                                    case 5:
                                        this.tileWidth = (short) tilePixelWidth;
                                        this.tileHeight = (short) tilePixelHeight;
                                        cameraOffsetX = (short) (viewWidth - tilePixelWidth >> 1);
                                        cameraOffsetY = (short) (viewHeight - tilePixelHeight >> 1);
                                        break;
                                    case 6:
                                        this.tileWidth = (short) tilePixelWidth;
                                        this.tileHeight = (short) tilePixelHeight;
                                        cameraOffsetX = (short) (viewWidth - tilePixelWidth >> 1);
                                        cameraOffsetY = (short) (viewHeight - (tilePixelHeight >> 1));
                                        break;
                                }
                                // Keeps the local tile size in step so later opcodes in this same
                                // run use the new grid.
                                tileWidth = this.tileWidth;
                                tileHeight = this.tileHeight;
                                continue;
                            // Stores a 16-bit little-endian value in slot index of saveData; the
                            // 200-byte buffer holds 100 slots, and opcode 63/38 writes it out.
                            case 2: {
                                int value = readByteOperand();
                                int index = readByteOperand() << 1;
                                saveData[index++] = (byte) value;
                                saveData[index] = (byte) (value >> 8);
                                continue;
                            }
                            // Reads slot index back from saveData, with a signed high byte, into a
                            // variable.
                            case 3: {
                                byte var = scriptData[pc++];
                                int index = readByteOperand() << 1;
                                storeValue(var, (saveData[index] & 255) + (saveData[index + 1] << 8));
                                continue;
                            }
                            // Sets the culling state: -1 always runs, -2 keeps the custom sensor
                            // rectangle, a positive n widens the active area by n tiles.
                            case 4:
                                state = (byte) readByteOperand();
                                continue;
                            // Plays a track only while sound is enabled, creating the player on
                            // first use.
                            case 5: {
                                int track = readByteOperand();
                                if (CGame.soundEnabled) {
                                    if (CGame.soundPlayer == null)
                                        CGame.soundPlayer = new SoundPlayer();
                                    CGame.soundPlayer.play(track);
                                }
                                continue;
                            }
                            // Logical OR: result and the variable become 0 only when both values
                            // are 0, otherwise 1.
                            case 6: {
                                byte var = scriptData[pc++];
                                result = (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]) == 0
                                        && resolveValue(var) == 0 ? 0 : 1;
                                storeValue(var, result);
                                continue;
                            }
                            // Logical NOT: 0 becomes 1 and anything else 0.
                            case 7: {
                                byte var = scriptData[pc++];
                                result = resolveValue(var) == 0 ? 1 : 0;
                                storeValue(var, result);
                                continue;
                            }
                            // Logical AND: 1 only when both values are non-zero.
                            case 8: {
                                byte var = scriptData[pc++];
                                result = (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]) != 0
                                        && resolveValue(var) != 0 ? 1 : 0;
                                storeValue(var, result);
                                continue;
                            }
                            // Random integer from 0 to n - 1; masking the sign bit keeps the
                            // remainder non-negative.
                            case 9:
                                storeValue(scriptData[pc++],
                                        (random.nextInt() & 0x7fffffff) % readByteOperand());
                                continue;
                            // Sets result to 1 when the random number is a multiple of n.
                            case 10:
                                if (random.nextInt() % readByteOperand() == 0)
                                    result = 1;
                                else
                                    result = 0;
                                continue;
                            case 11: {
                                // load another scene script and its resources
                                int scriptIndex = readByteOperand();
                                // Scene change. Clears the viewport margins and cached screen
                                // image, loads the script, then reloads only the assets whose name
                                // hashes differ from savedHashes, rebuilds the map and tile
                                // buffers, and resets every actor and object. It always yields;
                                // the new actor 0 starts at pc 0 of the new script on the next
                                // frame. If the script fails to load, the rest is skipped.
                                offsetBottom = 0;
                                offsetLeft = 0;
                                offsetRight = 0;
                                offsetTop = 0;
                                if (GameState.screen != null)
                                    GameState.screen.cachedImage = null;
                                fixedCamera = false;
                                loading = true;
                                repaintAndWait(0);
                                mapLayerCount = 0;
                                mapMode = -1;
                                columnMaps = null;
                                repaintAndWait(5);
                                if (loadScript(scriptIndex, 0)) {
                                    savedHashes[7] = scriptIndex;
                                    repaintAndWait(20);
                                    GameState.screen = null;
                                    spriteCount = 0;
                                    // The old actors, including the one running this code, are
                                    // dropped; resetState below builds the final table.
                                    actors = new ScriptActor[1];
                                    actors[0] = new ScriptActor(0, (short) 0);
                                    queue = null;
                                    drawnTiles = null;
                                    // The animation set is reset in place when both its name and
                                    // the text file are unchanged; otherwise a new Animation is
                                    // built and the string table reloaded if one exists.
                                    if (animationName != null) {
                                        int animationHash = animationName.hashCode();
                                        int textHash = textFile.hashCode();
                                        if (animationHash == savedHashes[2] && textHash == savedHashes[9]) {
                                            animationData.reset();
                                        } else {
                                            animationData = null;
                                            animationData = new Animation(animationName,
                                                    animationHash == savedHashes[2]);
                                            repaintAndWait(40);
                                            if (stringBuffer != null && stringBuffer.length > 0)
                                                loadStringTable(textFile);
                                            savedHashes[2] = animationHash;
                                            savedHashes[9] = textHash;
                                        }
                                    }
                                    repaintAndWait(80);
                                    loadPending = true;
                                    // Second tile layer: its sprite is reloaded only when the name
                                    // hash changes, and its map is loaded on every scene change.
                                    if (mapUsesTwoLayers) {
                                        int secondTilesHash = secondTilesName.hashCode();
                                        if (secondTilesHash != savedHashes[5] || -1 != savedHashes[6])
                                            secondTiles = Sprite.loadSprite("/" + secondTilesName + ".bmp", true);
                                        savedHashes[5] = secondTilesHash;
                                        savedHashes[6] = -1;
                                        loadTileLayer(secondMapName, 1, 0);
                                    } else {
                                        secondTiles = null;
                                        savedHashes[5] = -1;
                                        savedHashes[6] = -1;
                                    }
                                    repaintAndWait(85);
                                    int backgroundHash = -1;
                                    int overlayHash = -1;
                                    String mapName;
                                    // The map loads from sceneName unless it is unset or "*", in
                                    // which case the background name is used.
                                    if (sceneName != null && !sceneName.equals("*"))
                                        mapName = sceneName;
                                    else
                                        mapName = backgroundName;
                                    // Without a background (unset or "*") the scene uses a fixed
                                    // camera: no tile sprite, 16-pixel tiles and a 100 x 100 map.
                                    if (backgroundName != null && !backgroundName.equals("*")) {
                                        backgroundHash = backgroundName.hashCode();
                                        fixedCamera = false;
                                    } else
                                        fixedCamera = true;
                                    if (overlayName != null)
                                        overlayHash = overlayName.hashCode();
                                    boolean backgroundChanged = false;
                                    // Slot 8 is always -1, so this reloads exactly when the
                                    // background hash changes.
                                    if (backgroundHash != savedHashes[0] || -1 != savedHashes[8]) {
                                        backgroundTiles = null;
                                        if (!fixedCamera)
                                            backgroundTiles = Sprite.loadSprite("/" + backgroundName + ".bmp", true);
                                        savedHashes[0] = backgroundHash;
                                        savedHashes[8] = -1;
                                        backgroundChanged = true;
                                    }
                                    repaintAndWait(90);
                                    if (!fixedCamera) {
                                        if (loadTileLayer(mapName, 0, 0))
                                            updateCamera();
                                    } else {
                                        tilePixelWidth = 16;
                                        tilePixelHeight = 16;
                                        mapWidth = 100;
                                        mapHeight = 100;
                                        totalWidth = 100;
                                        totalHeight = 100;
                                        updateCamera();
                                    }
                                    if (overlayName != null && !overlayName.equals("*")) {
                                        // The overlay is reloaded when its name changes or the
                                        // background was reloaded.
                                        if (overlayHash != savedHashes[1] || backgroundChanged) {
                                            overlayTiles = Sprite.loadSprite("/" + overlayName + ".bmp", true);
                                            overlayTileCount = overlayTiles.getFrameCount();
                                        }
                                    } else
                                        overlayTileCount = 0;
                                    savedHashes[1] = overlayHash;
                                    // A background sprite with no frames is treated as no
                                    // background.
                                    if (backgroundTiles != null && backgroundTiles.getFrameCount() == 0)
                                        backgroundTiles = null;
                                    repaintAndWait(95);
                                    if (!fixedCamera) {
                                        initTileBuffers();
                                    } else {
                                        tileBuffer = null;
                                        drawnTiles2 = null;
                                        drawnTiles = null;
                                    }
                                    repaintAndWait(97);
                                    // Rebuilds the actor table and queue with a fresh actor 0.
                                    // State -1 makes it run every frame, and cameraReady false
                                    // hides world drawing until the new script places the camera.
                                    resetState();
                                    actors[0].state = -1;
                                    cameraReady = false;
                                    commandsWritten = false;
                                    initScreen();
                                    fillColor = 65535;
                                    repaintAndWait(100);
                                    // Cleared so the next scene must name its background again or
                                    // gets a fixed camera.
                                    backgroundName = null;
                                    loading = false;
                                    showLoading = false;
                                    // Delays the next game tick by 200 ms after loading.
                                    GameState.nextTick = System.currentTimeMillis() + 200L;
                                    GameState.advance(false);
                                }
                                return false;
                            }
                            // Overlap scan: finds another live actor whose bounds touch this
                            // actor's, edges included, and makes it the target with result 1. The
                            // scan starts after the last hit (scanIndex) and wraps, so repeated
                            // calls cycle through all overlapping actors instead of finding the
                            // same one.
                            case 12: {
                                int frameId = readByteOperand();
                                if (frameId != -1)
                                    setFrame((short) frameId);
                                result = 0;
                                targetId = -1;
                                for (int n = 0; n < spriteCount; n++) {
                                    scanIndex++;
                                    if (scanIndex >= spriteCount)
                                        scanIndex = 0;
                                    if (actors[scanIndex] != null && actors[scanIndex] != this
                                            && !actors[scanIndex].removed
                                            && actors[scanIndex].boundLeft <= boundRight
                                            && actors[scanIndex].boundRight >= boundLeft
                                            && actors[scanIndex].boundTop <= boundBottom
                                            && actors[scanIndex].boundBottom >= boundTop) {
                                        result = 1;
                                        targetId = scanIndex;
                                        break;
                                    }
                                }
                                continue;
                            }
                            // Appends the source string to the target, adding a "|" after it
                            // unless the source is exactly "|": "A" plus "B" gives "AB|".
                            case 13: {
                                int target = readByteOperand() - 2;
                                int source = readByteOperand() - 2;
                                StringBuffer buffer
                                        = new StringBuffer(getString(target));
                                String string = getString(source);
                                if (!string.equals("|"))
                                    string = string + "|";
                                buffer.append(string);
                                setString(target, buffer.toString());
                                continue;
                            }
                            case 14:
                                flags = (byte) (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                continue;
                            // Camera follow: aims the camera at this actor in fixed point and
                            // clamps it. In view modes 1 and 5, a jump wider than one aligned
                            // screen marks the view dirty, and the first follow after a scene load
                            // snaps the camera and forces a full redraw.
                            case 15:
                                cameraTargetX = worldX << 7;
                                cameraTargetY = worldY << 7;
                                clampCamera();
                                if (viewMode == 1 || viewMode == 5) {
                                    if (Math.abs(scrollX - cameraTargetX) > alignedWidth << 7
                                            || Math.abs(scrollY - cameraTargetY) > alignedHeight << 7
                                            || dirty)
                                        dirty = true;
                                    if (loadPending) {
                                        cameraX = cameraTargetX - originOffsetX >> 7;
                                        cameraY = cameraTargetY - originOffsetY >> 7;
                                        needsRedraw = true;
                                        loadPending = false;
                                    }
                                    scrollX = cameraTargetX;
                                    scrollY = cameraTargetY;
                                }
                                cameraReady = true;
                                continue;
                            case 16:
                                animationName = readString();
                                continue;
                            // Stores the text's width and height in 1/64 tile units.
                            case 17: {
                                int textId = readByteOperand() - 2;
                                byte varX = scriptData[pc++];
                                byte varY = scriptData[pc++];
                                storeValue(varX, cellFromFixedX(getStringWidth(textId) << 7));
                                storeValue(varY, cellFromFixedY(getStringHeight(textId) << 7));
                                continue;
                            }
                            // Absolute branch on result equal to the operand; opcode 63/19
                            // branches when it differs.
                            case 18: {
                                int value = readByteOperand();
                                int address = readShortOperand() & 65535;
                                if (result == value) {
                                    pc = address;
                                    jumpTarget = pc;
                                }
                                continue;
                            }
                            case 19: {
                                int value = readByteOperand();
                                int address = readShortOperand() & 65535;
                                if (result != value) {
                                    pc = address;
                                    jumpTarget = pc;
                                }
                                continue;
                            }
                            // Lookup table of count pairs (value, offset), offsets relative to
                            // tableStart. The first matching value jumps; with no match pc ends
                            // just after the table and execution continues there.
                            case 20: {
                                int value = readByteOperand();
                                int count = readShortOperand();
                                int tableStart = pc;
                                for (int n = 0; n < count; n++) {
                                    if (value == readShortOperand()) {
                                        pc = tableStart + readShortOperand();
                                        jumpTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                continue;
                            }
                            // Stores a 32-bit operand.
                            case 21:
                                storeValue(scriptData[pc++], readIntOperand());
                                continue;
                            // Relative jump by a signed 16-bit little-endian offset counted from
                            // the offset's second byte: offset 10 with that byte at 300 jumps to
                            // 310.
                            case 22: {
                                int offset = (scriptData[pc++] & 255) | scriptData[pc] << 8;
                                pc += offset;
                                jumpTarget = pc;
                                continue;
                            }
                            // Quits the game; updateActors stops at once.
                            case 24:
                                CGame.running = false;
                                return true;
                            // Removes the target. A stamped object (negative id) is cleared
                            // immediately, while an actor is only flagged and freed when
                            // updateActors reaches it, so the currently running script is never
                            // cut off.
                            case 27:
                                if (targetId < 0) {
                                    int objectIndex = ~targetId;
                                    if (objectIndex < objectCount)
                                        objects[objectIndex] = null;
                                    continue;
                                }
                                if (targetId < spriteCount + objectCount
                                        && actors[targetId] != null)
                                    actors[targetId].removed = true;
                                continue;
                            // Stores this actor's position in 1/64 tile units; 63/29 does the same
                            // for Y.
                            case 28:
                                storeValue(scriptData[pc++], cellFromFixedX(fixedX));
                                continue;
                            case 29:
                                storeValue(scriptData[pc++], cellFromFixedY(fixedY));
                                continue;
                            case 30:
                                viewMode = scriptData[pc++];
                                continue;
                            // Text of kind 4. The operands are read in the order text id, option,
                            // horizontal alignment, vertical alignment.
                            case 31: {
                                int textId = readByteOperand() - 2;
                                int option = readByteOperand();
                                drawText(4, readByteOperand(), readByteOperand(), textId, option);
                                continue;
                            }
                            // Text of kind 5: two operands are packed as low | high << 4 into the
                            // id argument; its bounds are a single point.
                            case 32: {
                                int option = readByteOperand();
                                int low = readByteOperand();
                                int packed = low | readByteOperand() << 4;
                                drawText(5, readByteOperand(), readByteOperand(), packed, option);
                                continue;
                            }
                            // Stores the cell coordinate and leaves it in result as well.
                            case 33:
                                storeValue(scriptData[pc++], result = cellX);
                                continue;
                            case 34:
                                storeValue(scriptData[pc++], result = cellY);
                                continue;
                            case 36:
                                storeValue(scriptData[pc++], targetId);
                                continue;
                            // Emits a kind 10 rectangle command from the camera-relative left,
                            // top, right and bottom of the bounds.
                            case 37:
                                writeRectCommand(screenRelative != 0, 10, boundLeft - cameraX,
                                        boundTop - cameraY, boundRight - cameraX,
                                        boundBottom - cameraY);
                                continue;
                            case 38:
                                // Saves and loads report 1 on success and 0 on failure in result.
                                result = saveRecordStore() ? 1 : 0;
                                continue;
                            case 39:
                                result = loadRecordStore() ? 1 : 0;
                                continue;
                            // 0 stops all sound and disables it; any other value enables it again.
                            case 41:
                                if (readByteOperand() == 0) {
                                    if (CGame.soundPlayer != null)
                                        CGame.soundPlayer.stopAll();
                                    CGame.soundEnabled = false;
                                    continue;
                                }
                                CGame.soundEnabled = true;
                                continue;
                            // Rows from one above the visible area to one below: cameraY 40, clip
                            // height 160 and 16-pixel tiles give rows 1 and 13. Opcode 63/47 does
                            // the same for columns.
                            case 46: {
                                byte varFirst = scriptData[pc++];
                                byte varLast = scriptData[pc++];
                                storeValue(varFirst, cameraY / tilePixelHeight - 1);
                                if (screenRelative == 0) {
                                    storeValue(varLast, (cameraY + clipHeight) / tilePixelHeight + 1);
                                    continue;
                                }
                                storeValue(varLast, (cameraY + viewHeight) / tilePixelHeight + 1);
                                continue;
                            }
                            case 47: {
                                byte varFirst = scriptData[pc++];
                                byte varLast = scriptData[pc++];
                                storeValue(varFirst, cameraX / tilePixelWidth - 1);
                                if (screenRelative == 0) {
                                    storeValue(varLast, (cameraX + clipWidth) / tilePixelWidth + 1);
                                    continue;
                                }
                                storeValue(varLast, (cameraX + viewWidth) / tilePixelWidth + 1);
                                continue;
                            }
                            case 49:
                                scrollSpeed = readByteOperand();
                                continue;
                            case 51: {
                                // integer square root by Newton iterations
                                int value = readByteOperand();
                                int iterations = readByteOperand();
                                // Newton iteration from value / 2; values below 2 return 1,
                                // including 0. Example: 100 with 3 iterations goes 50, 26, 14, 10.
                                int root = value >> 1;
                                if (root == 0) {
                                    result = 1;
                                    continue;
                                }
                                for (int n = 0; n < iterations; n++)
                                    root = root + value / root >> 1;
                                result = root;
                                continue;
                            }
                            // Like opcode 19 but calls the address instead of jumping, so the
                            // handler can return with opcode 15.
                            case 54: {
                                int flag = readByteOperand();
                                jumpTarget = readShortOperand() & 65535;
                                if (flag < 0) {
                                    if (GameState.pressed[-flag] == 0)
                                        saveCallFrame(selfId);
                                    continue;
                                }
                                if (GameState.pressed[flag] != 0) {
                                    saveCallFrame(selfId);
                                    GameState.pressed[flag] = 0;
                                }
                                continue;
                            }
                            case 56:
                                updateWorldX();
                                continue;
                            // Camera limits in fixed point: left and top add half the clip size,
                            // right and bottom subtract it. Column 2 with 16-pixel tiles and
                            // originX 88 gives (32 + 88) << 7.
                            case 57:
                                cameraLimitLeft = readByteOperand() * tilePixelWidth + originX << 7;
                                continue;
                            case 58:
                                cameraLimitRight = readByteOperand() * tilePixelWidth - originX << 7;
                                continue;
                            case 59:
                                cameraLimitTop = readByteOperand() * tilePixelHeight + originY << 7;
                                continue;
                            case 60:
                                cameraLimitBottom = readByteOperand() * tilePixelHeight - originY << 7;
                                continue;
                            case 62:
                            // Jumps the camera to a tile column and row, with no scrolling delta,
                            // and forces a redraw; 62 builds the target in the 1/128 fixed point
                            // the camera uses, 178 with a shift of 1.
                            case 178: {
                                int column = readByteOperand();
                                int row = readByteOperand();
                                int shift = 7;
                                if (opcode == 178)
                                    shift = 1;
                                cameraTargetX = column * tilePixelWidth << shift;
                                cameraTargetY = row * tilePixelHeight << shift;
                                clampCamera();
                                scrollX = cameraTargetX;
                                scrollY = cameraTargetY;
                                cameraTargetXDelta = 0;
                                cameraTargetYDelta = 0;
                                cameraX = scrollX - originOffsetX >> 7;
                                cameraY = scrollY - originOffsetY >> 7;
                                cameraReady = true;
                                needsRedraw = true;
                                continue;
                            }
                            // Reads a 32-bit little-endian entry of a table in scriptData, entry n
                            // at base + 4n.
                            case 66: {
                                byte var = scriptData[pc++];
                                int base = readShortOperand() & 65535;
                                int offset = readByteOperand() << 2;
                                storeValue(var, (scriptData[base + offset] & 255)
                                        + ((scriptData[base + offset + 1] & 255) << 8)
                                        + ((scriptData[base + offset + 2] & 255) << 16)
                                        + (scriptData[base + offset + 3] << 24));
                                continue;
                            }
                            // Predicts the step index of an animation: 0 if a different base frame
                            // is playing, the current step while the counter has more than one
                            // call left, 0 at the last step, otherwise the next step. Offset 4
                            // with step size 2 and counter 1 gives 3.
                            case 67: {
                                int baseFrame = readByteOperand();
                                int stepCount = readByteOperand();
                                int stepSize = readByteOperand();
                                readByteOperand();
                                if (baseFrame != lastBaseFrame) {
                                    result = 0;
                                    continue;
                                }
                                if (animationCounter > 1) {
                                    result = frameOffset / stepSize;
                                    continue;
                                }
                                if (frameOffset + stepSize >= stepCount * stepSize) {
                                    result = 0;
                                    continue;
                                }
                                result = frameOffset / stepSize + 1;
                                continue;
                            }
                            // Bitwise AND into a variable; 63/69 is OR, 63/72 clears the given
                            // bits, 63/166 is XOR, and each leaves the value in result.
                            case 68: {
                                byte var = scriptData[pc++];
                                result = resolveValue(var) & (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                storeValue(var, result);
                                continue;
                            }
                            case 69: {
                                byte var = scriptData[pc++];
                                result = resolveValue(var) | (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                storeValue(var, result);
                                continue;
                            }
                            case 72: {
                                byte var = scriptData[pc++];
                                result = resolveValue(var) & ~(operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                storeValue(var, result);
                                continue;
                            }
                            // Adds sort passes for this frame; any total above 99 means a full
                            // sort.
                            case 73:
                                waitTicks += scriptData[pc++] & 255;
                                continue;
                            // Sets a sensor rectangle in whole map tiles; updateActors keeps it
                            // only while state is -2.
                            case 74:
                                sensorLeft = (short) (readByteOperand() * tilePixelWidth);
                                sensorRight = (short) (readByteOperand() * tilePixelWidth);
                                sensorTop = (short) (readByteOperand() * tilePixelHeight);
                                sensorBottom = (short) (readByteOperand() * tilePixelHeight);
                                continue;
                            // Reports the last visibility test as 1 or 0.
                            case 75:
                                result = visible;
                                continue;
                            case 76: {
                                byte var = scriptData[pc++];
                                storeValue(var, Math.abs(resolveValue(var)));
                                continue;
                            }
                            // Writes a tile at the actor's cell; screen-relative actors convert
                            // their screen position to a world tile first. Out-of-map cells are
                            // ignored, and a write forces a tile redraw.
                            case 78: {
                                int value = readByteOperand();
                                int index;
                                if (screenRelative == 0)
                                    index = tileIndex(cellX, cellY, -1);
                                else
                                    index = tileIndex((cameraX + worldX + cameraOffsetX) / tilePixelWidth,
                                            (cameraY + worldY + cameraOffsetY) / tilePixelHeight, -1);
                                if (index < mapCellCount && index >= 0) {
                                    if (mapByteMode)
                                        mapDataBytes[index] = (byte) value;
                                    else
                                        mapDataShorts[index] = (short) value;
                                    needsRedraw = true;
                                }
                                continue;
                            }
                            // Empties a string: a "|" at its start, then a terminator if the slot
                            // has room. Width -1 clears the cached width.
                            case 79: {
                                int textId = readByteOperand() - 2;
                                int position = stringOffsets[textId];
                                stringBuffer[position] = 124;
                                position++;
                                if (position < stringOffsets[textId + 1])
                                    stringBuffer[position] = 0;
                                stringWidths[textId] = -1;
                                continue;
                            }
                            // Copies the source string over the target up to a zero byte or its
                            // end, terminates it if there is room, and clears the cached width.
                            case 80: {
                                int target = readByteOperand() - 2;
                                int source = readByteOperand() - 2;
                                short sourceEnd = stringOffsets[source + 1];
                                int position = stringOffsets[target];
                                for (int n = stringOffsets[source];
                                     n < sourceEnd && stringBuffer[n] != 0; n++) {
                                    stringBuffer[position] = stringBuffer[n];
                                    position++;
                                }
                                if (position < stringOffsets[target + 1])
                                    stringBuffer[position] = 0;
                                stringWidths[target] = -1;
                                continue;
                            }
                            // Like opcode 47 but calls the address.
                            case 82: {
                                int index = readByteOperand();
                                jumpTarget = readShortOperand() & 65535;
                                int expected = 1;
                                if (index < 0) {
                                    expected = 0;
                                    index = -index;
                                }
                                if (GameState.held[index] == expected)
                                    saveCallFrame(selfId);
                                continue;
                            }
                            case 83:
                                storeValue(scriptData[pc++],
                                        cellFromFixedX(getStringWidth(readByteOperand() - 2) << 7));
                                continue;
                            case 84:
                                result = GameState.mode;
                                storeValue(scriptData[pc++], result);
                                continue;
                            // Depth n << 16 places whole depth levels above any y offset in the
                            // sort.
                            case 86:
                                depth = readByteOperand() << 16;
                                continue;
                            case 87: {
                                byte varCols = scriptData[pc++];
                                byte varRows = scriptData[pc++];
                                storeValue(varCols, totalWidth);
                                storeValue(varRows, totalHeight);
                                continue;
                            }
                            // Sets a collision byte. For screen-relative actors the camera's pixel
                            // offset is counted in half tiles and rounded up to whole tiles: 40
                            // pixels with 16-pixel tiles is 5 half tiles, so 3 columns are added.
                            case 88: {
                                int column = readByteOperand();
                                int row = readByteOperand();
                                int value = readByteOperand();
                                if (screenRelative != 0) {
                                    int shift = (cameraX + cameraOffsetX << 1) / tileWidth;
                                    column += shift >> 1;
                                    if ((shift & 1) == 1)
                                        column++;
                                    shift = (cameraY + cameraOffsetY << 1) / tileHeight;
                                    row += shift >> 1;
                                    if ((shift & 1) == 1)
                                        row++;
                                }
                                int index = tileIndex(column, row, -1);
                                if (index < mapCellCount && index >= 0)
                                    collisionMap[index] = (byte) value;
                                continue;
                            }
                            // The variable byte is consumed before the target lookup can fail, so
                            // the bytecode stays aligned and a missing target just leaves the
                            // variable as it was.
                            case 89:
                                try {
                                    storeValue(scriptData[pc++], cellFromFixedX(actors[targetId].fixedX));
                                } catch (Exception exception) {
                                }
                                continue;
                            case 90:
                                try {
                                    storeValue(scriptData[pc++], cellFromFixedY(actors[targetId].fixedY));
                                } catch (Exception exception) {
                                }
                                continue;
                            // Stores the actor index updateActors is running.
                            case 91:
                                storeValue(scriptData[pc++], actorIndex);
                                continue;
                            case 95: {
                                byte varWidth = scriptData[pc++];
                                byte varHeight = scriptData[pc++];
                                storeValue(varWidth, viewWidth);
                                storeValue(varHeight, viewHeight);
                                continue;
                            }
                            // Remainder with the sign of the dividend; a zero divisor leaves the
                            // variable unchanged.
                            case 97: {
                                byte var = scriptData[pc++];
                                int divisor = readByteOperand();
                                if (divisor != 0)
                                    storeValue(var, resolveValue(var) % divisor);
                                continue;
                            }
                            // Reads and discards one byte.
                            case 100:
                                opcode = (short) (scriptData[pc++] & 255);
                                continue;
                            case 104:
                                GameState.screen.setTimer(readByteOperand());
                                continue;
                            case 105:
                                layer = (byte) readByteOperand();
                                writeLayerCommand(layer);
                                continue;
                            case 109:
                                updateWorldY();
                                continue;
                            case 113:
                                rowFactors = readShortOperand() & 65535;
                                continue;
                            // 0 selects the first layer's row value, any other value the second's.
                            case 114:
                                if (readByteOperand() == 0) {
                                    layerOneRows = readShortOperand() & 65535;
                                    continue;
                                }
                                layerTwoRows = readShortOperand() & 65535;
                                continue;
                            case 116: {
                                // key/address pairs; replace the address or append a new pair
                                int[] table = columnMaps;
                                // columnMaps grows by one pair for each new key, copying the old
                                // pairs; for an existing key only the address changes.
                                int key = readByteOperand();
                                int address = readShortOperand() & 65535;
                                int length = table == null ? 0 : table.length;
                                int n;
                                for (n = 0; n < length; n += 2) {
                                    if (table[n] == key) {
                                        table[n + 1] = address;
                                        break;
                                    }
                                }
                                if (n >= length) {
                                    columnMaps = new int[length + 2];
                                    if (table != null) {
                                        for (int copy = 0; copy < table.length; copy++)
                                            columnMaps[copy] = table[copy];
                                    }
                                    columnMaps[length] = key;
                                    columnMaps[length + 1] = address;
                                }
                                continue;
                            }
                            case 118:
                                frameOffset = (short) readByteOperand();
                                continue;
                            // Milliseconds since start, masked to stay non-negative.
                            case 120:
                                result = (int) (System.currentTimeMillis()
                                        - GameState.startTime & 0x7fffffffL);
                                continue;
                            case 123:
                                updateAnimation(false);
                                continue;
                            // Records the text file name so a scene change can tell whether
                            // strings must be reloaded.
                            case 124:
                                loadStringTable(textFile = readString());
                                continue;
                            // Stamps the current frame as a static object: takes the first free
                            // object slot or appends one (up to 220), copies the bounds, position,
                            // tints and layer, sets depth scale << 16, and queues it. targetId
                            // becomes its complemented index so 63/27 can remove it.
                            case 125: {
                                int frameId = readByteOperand();
                                int scale = readByteOperand();
                                int slot = -1;
                                setFrame((short) frameId);
                                for (int n = 0; n < objectCount; n++) {
                                    if (objects[n] == null) {
                                        slot = n;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (objectCount >= 220)
                                        continue;
                                    slot = objectCount;
                                    queue[objectCount + spriteCount] = -9999;
                                    objectCount++;
                                }
                                objects[slot] = new FrameData(boundLeft, boundRight,
                                        boundTop, boundBottom, worldX, worldY, frame,
                                        scale << 16);
                                objects[slot].tintSource0 = tintSource0;
                                objects[slot].tintTarget0 = tintTarget0;
                                objects[slot].tintSource1 = tintSource1;
                                objects[slot].tintTarget1 = tintTarget1;
                                objects[slot].tintSource2 = tintSource2;
                                objects[slot].tintTarget2 = tintTarget2;
                                objects[slot].layer = layer;
                                enqueueActor(~slot);
                                targetId = (short) (~slot);
                                continue;
                            }
                            // Removes objects in the tile given by cell coordinates; 63/149 uses
                            // the cell probed by opcode 44 in this run.
                            case 126:
                                removeObjectsAt((short) (readByteOperand() * tileWidth),
                                        (short) (readByteOperand() * tileHeight));
                                continue;
                            case 131:
                                storeValue(scriptData[pc++], parentId);
                                continue;
                            // Allocates n picture slots; 63/136 loads the selected slot and 63/138
                            // draws it.
                            case 134:
                                pictures = new Bitmap[readByteOperand()];
                                continue;
                            case 135:
                                ScriptActor.pictures = null;
                                continue;
                            case 136: {
                                String string = "/" + readString();
                                int index = ScriptActor.pictureIndex;
                                ScriptActor.pictures[index] = null;
                                ScriptActor.pictures[index] = Bitmap.load(string);
                                continue;
                            }
                            // Draws the selected picture aligned on the actor (1 centred, 2 right
                            // of or below the anchor), with bounds set to the picture and the
                            // position restored after the visibility test.
                            case 138: {
                                int index = ScriptActor.pictureIndex;
                                int alignX = readByteOperand();
                                int alignY = readByteOperand();
                                short savedX = worldX;
                                short savedY = worldY;
                                int width = ScriptActor.pictures[index].width;
                                int height = ScriptActor.pictures[index].height;
                                if (alignX == 1)
                                    worldX -= width >> 1;
                                else if (alignX == 2)
                                    worldX -= width;
                                if (alignY == 1)
                                    worldY -= height >> 1;
                                else if (alignY == 2)
                                    worldY -= height;
                                boundLeft = worldX;
                                boundTop = worldY;
                                boundRight = (short) (boundLeft + width);
                                boundBottom = (short) (boundTop + height);
                                boolean shown = isVisible();
                                worldX = savedX;
                                worldY = savedY;
                                if (shown) {
                                    writePictureCommand(screenRelative != 0, index,
                                            screenX, screenY);
                                    commandsWritten = true;
                                }
                                continue;
                            }
                            case 139:
                                ScriptActor.pictureIndex = readByteOperand();
                                continue;
                            // Stores the decimal text of a number in a string.
                            case 142:
                                setString(readByteOperand() - 2, Integer.toString(readByteOperand()));
                                continue;
                            // Wraps text to a width given in tiles, converted to pixels, and
                            // leaves wrapString's return value in result.
                            case 147:
                                result = wrapString(readByteOperand(), readByteOperand() - 2,
                                        readByteOperand() - 2, readByteOperand() * this.tileWidth);
                                continue;
                            case 149:
                                removeObjectsAt((short) (cellHitX * tileWidth),
                                        (short) (cellHitY * tileHeight));
                                continue;
                            // Sets one tint channel and emits it; channels other than 0..2 are
                            // emitted without being stored.
                            case 153: {
                                int channel = readByteOperand();
                                int source = readByteOperand();
                                int target = readByteOperand();
                                switch (channel) {
                                    case 0:
                                        tintSource0 = (short) source;
                                        tintTarget0 = (short) target;
                                        break;
                                    case 1:
                                        tintSource1 = (short) source;
                                        tintTarget1 = (short) target;
                                        break;
                                    case 2:
                                        tintSource2 = (short) source;
                                        tintTarget2 = (short) target;
                                        break;
                                }
                                writeChannelTintCommand(source, target, channel);
                                continue;
                            }
                            // Sets custom bounds from offsets in 1/64 tile units relative to the
                            // position; an inverted rectangle is ignored.
                            case 154: {
                                int left = fixedFromCellX(readByteOperand()) >> 7;
                                int top = fixedFromCellY(readByteOperand()) >> 7;
                                int right = fixedFromCellX(readByteOperand()) >> 7;
                                int bottom = fixedFromCellY(readByteOperand()) >> 7;
                                if (right >= left && bottom >= top) {
                                    boundLeft = (short) (worldX + left);
                                    boundTop = (short) (worldY + top);
                                    boundRight = (short) (worldX + right);
                                    boundBottom = (short) (worldY + bottom);
                                }
                                continue;
                            }
                            // Sets viewport margins and recomputes the clip area, tile-aligned
                            // sizes, camera limits, buffer sizes, origin and camera, then rebuilds
                            // and redraws the tile buffers. Example: view 176 with 8-pixel margins
                            // gives clip 160, aligned 160, 10 visible tiles, an 11-tile buffer and
                            // originX 80.
                            case 157:
                                offsetLeft = (short) (fixedFromCellX(readByteOperand()) >> 7);
                                offsetTop = (short) (fixedFromCellY(readByteOperand()) >> 7);
                                offsetRight = (short) (fixedFromCellX(readByteOperand()) >> 7);
                                offsetBottom = (short) (fixedFromCellY(readByteOperand()) >> 7);
                                clipWidth = viewWidth - offsetLeft - offsetRight;
                                clipHeight = viewHeight - offsetTop - offsetBottom;
                                // A clip size that is not a multiple of the tile size is rounded
                                // up by a whole tile.
                                if (clipWidth % tilePixelWidth == 0)
                                    alignedWidth = clipWidth;
                                else
                                    alignedWidth = clipWidth + tilePixelWidth;
                                if (clipHeight % tilePixelHeight == 0)
                                    alignedHeight = clipHeight;
                                else
                                    alignedHeight = clipHeight + tilePixelHeight;
                                // Half the clip size in fixed point, so the camera centre cannot
                                // show past the map edge.
                                cameraLimitLeft = clipWidth << 6;
                                cameraLimitRight = (totalMapWidth << 7) - cameraLimitLeft;
                                cameraLimitTop = clipHeight << 6;
                                cameraLimitBottom = (totalMapHeight << 7) - cameraLimitTop;
                                tilesVisibleWidth = alignedWidth / tilePixelWidth;
                                tilesVisibleHeight = alignedHeight / tilePixelHeight;
                                visibleWidth = tilesVisibleWidth + 1;
                                visibleHeight = tilesVisibleHeight + 1;
                                bufferPixelWidth = visibleWidth * tilePixelWidth;
                                bufferPixelHeight = visibleHeight * tilePixelHeight;
                                originX = clipWidth >> 1;
                                originY = clipHeight >> 1;
                                originOffsetX = originX << 7;
                                originOffsetY = originY << 7;
                                cameraX = scrollX - originOffsetX >> 7;
                                cameraY = scrollY - originOffsetY >> 7;
                                if (cameraX < 0)
                                    cameraX = 0;
                                if (cameraY < 0)
                                    cameraY = 0;
                                initTileBuffers();
                                redrawTileRegion();
                                continue;
                            // Target margins are stored and flagged for a gradual change.
                            case 158:
                                targetOffsetLeft = (short) readByteOperand();
                                targetOffsetTop = (short) readByteOperand();
                                targetOffsetRight = (short) readByteOperand();
                                targetOffsetBottom = (short) readByteOperand();
                                offsetDirty = true;
                                fractionalOffsets = true;
                                continue;
                            case 160:
                                savedRed = boxRed;
                                savedGreen = boxGreen;
                                savedBlue = boxBlue;
                                colorSaved = true;
                                continue;
                            case 166: {
                                byte var = scriptData[pc++];
                                result = resolveValue(var) ^ (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                storeValue(var, result);
                                continue;
                            }
                            // Bit test: result is the masked bit value itself, 8 for bit 3, not 1.
                            case 167:
                                result = resolveValue(scriptData[pc++])
                                        & 1 << (operandFlags != 0
                                        ? resolveValue(scriptData[pc++])
                                        : scriptData[pc++]);
                                continue;
                            // Clears bit n when the value is 0, otherwise ORs the value shifted by
                            // n.
                            case 168: {
                                byte var = scriptData[pc++];
                                int bit = readByteOperand();
                                int set = readByteOperand();
                                if (set == 0)
                                    result = resolveValue(var) & ~(1 << bit);
                                else
                                    result = resolveValue(var) | set << bit;
                                storeValue(var, result);
                                continue;
                            }
                            // Converts 1/64 tile units to pixels: 32 with 16-pixel tiles gives 8;
                            // 63/171 uses the tile height.
                            case 170:
                                storeValue(scriptData[pc++],
                                        readByteOperand() * this.tileWidth >> 6);
                                continue;
                            case 171:
                                storeValue(scriptData[pc++],
                                        readByteOperand() * this.tileHeight >> 6);
                                continue;
                            // 0 and 1 both mean play once; any other value is stored as -1.
                            case 172: {
                                int loops = readByteOperand();
                                if (loops == 0)
                                    loops = 1;
                                if (loops != 1)
                                    loops = -1;
                                SoundPlayer.loopCount = loops;
                                continue;
                            }
                            case 176:
                                drawBox((short) 9, (short) (fixedFromCellX(readShortOperand()) >> 7),
                                        (short) (fixedFromCellY(readShortOperand()) >> 7),
                                        (short) readShortOperand(), (short) readShortOperand());
                                continue;
                            case 177:
                                storeValue(scriptData[pc++], getStringLength(readByteOperand() - 2));
                                continue;
                            case 194:
                                switch (scriptData[pc++] & 255) {
                                    case 0:
                                        if (cachedValue == -1) {
                                            String string = readIniLine(3);
                                            if (string.length() == 0)
                                                cachedValue = 0;
                                            else {
                                                try {
                                                    cachedValue = Integer.parseInt(string);
                                                } catch (Exception exception) {
                                                    cachedValue = 0;
                                                }
                                            }
                                        }
                                        result = cachedValue;
                                        continue;
                                    case 1: {
                                        int line = readByteOperand();
                                        int textId = readByteOperand() - 2;
                                        String string = readIniLine(line);
                                        result = string.length();
                                        setString(textId, string);
                                        continue;
                                    }
                                    case 2: {
                                        String string = readString();
                                        if (!string.startsWith("/"))
                                            string = "/" + string;
                                        result = 1;
                                        InputStream stream = CGame.midlet.getClass().getResourceAsStream(string);
                                        if (stream == null)
                                            result = 0;
                                        else
                                            stream.close();
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            // Opcodes 195 and 196 read and discard their operands so the bytecode
                            // stays aligned.
                            case 195:
                                pc++;
                                continue;
                            case 196:
                                switch (scriptData[pc++] & 255) {
                                    case 0:
                                        readByteOperand();
                                        continue;
                                    case 1:
                                        readByteOperand();
                                        readByteOperand();
                                        readByteOperand();
                                        continue;
                                    default:
                                        continue;
                                }
                            case 225:
                                showLoading = true;
                                continue;
                            case 226:
                                mapMode = -2;
                                break;
                            case 227:
                                break;
                            // Column map layout: the operand is the map width, height is taken
                            // from totalHeight, and the camera and tiles are refreshed.
                            case 228: {
                                int value = readByteOperand();
                                int address = readShortOperand() & 65535;
                                mapLayerCount = value;
                                mapLayerOffset = address;
                                mapMode = 2;
                                mapWidth = value;
                                mapHeight = totalHeight;
                                updateCamera();
                                needsRedraw = true;
                                dirty = true;
                                continue;
                            }
                            // Fill colour as a 32-bit value.
                            case 229:
                                fillColor = readIntOperand();
                                continue;
                            case 238:
                                storeValue(readByteOperand(), frameOffset);
                                result = frameOffset;
                                continue;
                            case 239: {
                                int textId = readByteOperand() - 2;
                                InputStream in
                                        = getClass().getResourceAsStream("/gmg");
                                String flag;
                                String value;
                                if (in == null) {
                                    flag = readIniLine(1);
                                    value = readIniLine(4);
                                } else {
                                    flag = readLine(in);
                                    value = readLine(in);
                                }
                                result = 0;
                                if (flag.equals("t") && !value.equals("Null")) {
                                    setString(textId, value);
                                    result = 1;
                                }
                                if (in != null)
                                    in.close();
                                continue;
                            }
                            // Extended subcode 126 hands a string to platformRequest, then shuts
                            // the MIDlet down.
                            case 240:
                                switch (scriptData[pc++] & 255) {
                                    case 126: {
                                        String string = getString(readByteOperand() - 2);
                                        if (CGame.soundPlayer != null)
                                            CGame.soundPlayer.stopAll();
                                        try {
                                            CGame.midlet.platformRequest(string);
                                            Thread.sleep(1000L);
                                            CGame.midlet.destroyApp(true);
                                            CGame.midlet.notifyDestroyed();
                                        } catch (Exception exception) {
                                        }
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                            case 255:
                                pc++;
                                continue;
                            default:
                                continue;
                        }
                        // reached from opcodes 226 and 227
                        if (mapMode == -2)
                            mapMode = 0;
                        else
                            mapMode = 1;
                        // Row map layout for 226 (mapMode 0) and 227 (mapMode 1): the operand is
                        // the map height, width is taken from totalWidth, and the camera and tiles
                        // are refreshed.
                        int value = readByteOperand();
                        int address = readShortOperand() & 65535;
                        mapLayerCount = value;
                        mapLayerOffset = address;
                        mapHeight = value;
                        mapWidth = totalWidth;
                        updateCamera();
                        needsRedraw = true;
                        dirty = true;
                        break;
                    }
                    // Unknown primary opcodes take no operands and are ignored.
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
            // Any exception while interpreting stops the game and reports the actor as finished.
            exception.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Returns zero-based line index of the ini resource, or "" if the resource is absent or
     * shorter.
     */
    private String readIniLine(int index) {
        InputStream in = CGame.midlet.getClass().getResourceAsStream("/ini");
        if (in != null) {
            String string;
            int line = 0;
            while ((string = readLine(in)) != null) {
                if (line == index)
                    return string;
                line++;
            }
        }
        return "";
    }


    /**
     * Picture slots shared by all actors, indexed by pictureIndex.
     */
    public static Bitmap[] pictures = null;
    private static int pictureIndex;
    /**
     * Per-actor cache of the ini value read by 63/194 subcode 0; -1 means not read yet.
     */
    private int cachedValue = -1;
    private short tintSource0;
    private short tintTarget0;
    private short tintSource1;
    private short tintTarget1;
    private short tintSource2;
    private short tintTarget2;
    /**
     * Layer emitted before this actor's commands and copied into stamped objects.
     */
    private byte layer = -1;
    /**
     * Shared decode state: only one script runs at a time, so one opcode and flag set suffice.
     */
    private static short opcode;
    private static int operandFlags;
    /**
     * One script image shared by all actors; opcodes 38 and 39 modify it in place.
     */
    public static byte[] scriptData;
    /**
     * Number of actor slots in use, including freed ones below it.
     */
    private static int spriteCount;
    private static ScriptActor[] actors;
    private static int queueSize;
    /**
     * Actor ids and complemented object ids in draw order; 420 entries cover 200 actors plus 220
     * objects.
     */
    private static short[] queue;
    private static short waitTicks;
    private static int queueIndex;
    private static int currentActor = -1;
    /**
     * Three bytes per call frame, so up to 32 nested calls.
     */
    private static byte[] callStack = new byte[96];
    private static int callStackTop;
    public static Animation animationData;
    private static FrameData[] objects;
    private static int objectCount;
    /**
     * Set after a scene load so the first camera follow snaps instead of scrolling.
     */
    private static boolean loadPending;
    private static String textFile = "text.txt";
    private static String backgroundName;
    private static String overlayName;
    private static String animationName;
    private static String sceneName;
    private static String secondMapName;
    private static String secondTilesName;
    private static int[] savedHashes;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    private short tileWidth;
    private short tileHeight;
    private static int activeBank;
    private static int nextBank;
    private static int savedBank;
    /**
     * Globals 0..59 by references 0..59, and 57..64 by references 120..127, which overlap on
     * 57..59.
     */
    private static int[] variables = new int[65];
    /**
     * 100 16-bit slots written as record 1 by saveRecordStore.
     */
    private static byte[] saveData = new byte[200];
    private static Random random = new Random();
    public static boolean needsRedraw;
    private boolean removed;
    /**
     * Offset of this actor's next instruction in scriptData.
     */
    private int pc;
    private int savedPc;
    /**
     * Condition register set by comparisons and many arithmetic opcodes and tested by branches.
     */
    private int result;
    /**
     * Offset of the current animation step from the base frame; animationCounter counts calls left
     * before it advances.
     */
    private short frameOffset;
    private byte animationCounter;
    private byte visible;
    private byte screenRelative;
    /**
     * Culling mode: -1 always runs, -2 uses the sensor rectangle, and a positive n widens the
     * active area by n tiles.
     */
    private byte state;
    private short lastBaseFrame;
    /**
     * Address set by the last jump or read by the last call; saveCallFrame jumps the callee there.
     */
    private int jumpTarget;
    private short frame;
    private short worldX;
    private short worldY;
    /**
     * Sort depth, usually a level shifted left 16, added to worldY for ordering.
     */
    private int depth;
    private short boundLeft;
    private short boundRight;
    private short boundTop;
    private short boundBottom;
    private short screenX;
    private short screenY;
    /**
     * Position in 1/128 pixels, keeping the fractions that opcode 9 accumulates.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Pixel offset inside the current cell, kept in 0..tile-1 by opcode 9.
     */
    private short cellOffsetX;
    private short cellOffsetY;
    private short cellX;
    private short cellY;
    /**
     * Locals reached by references 60 and up, and by other actors through references 128 and up.
     */
    private int[] localVars = new int[48];
    private short targetId;
    private short parentId;
    private short selfId;
    private short sensorLeft;
    private short sensorRight;
    private short sensorTop;
    private short sensorBottom;
    private boolean reverse;
    private short cameraOffsetX;
    private short cameraOffsetY;
    /**
     * Where the overlap scan of 63/12 resumes, so repeated calls rotate through the actors.
     */
    private short scanIndex;
}
