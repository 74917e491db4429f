/*
 * Loads one map from the map.bin resource and draws it on a 240 by 320 screen through a wrapping
 * off-screen ground buffer. load reads three per-cell layers, the tile and object sprite tables,
 * and only those entity sprites the map refers to, into the shared spriteBank, then sizes the
 * shared buffer. updateViewport paints ground tiles into that buffer at positions taken modulo its
 * size, and draw copies the visible part to the screen in up to four pieces before painting map
 * objects and actors on top. isBlocked and the flag setters read and write the flag layer, whose
 * negative values link a cell to a group of sprite ids in tileTypeSpriteCounts and tileSprites.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Number of ids stored for each of the 123 cell types; a count of 5 fills the type's group.
     */
    public static byte[] tileTypeSpriteCounts = new byte[0x7b];
    /**
     * Five slots per cell type: type t uses entries t*5 to t*5+4. An id below 120 is looked up
     * through World.actorIndex, and an id of 120 or more names World.heroes[id - 120].
     */
    public static short[] tileSprites = new short[615];
    public static byte scratch;
    public static short[] tileOffsets = new short[0x7b];
    /**
     * Shared by all maps and indexed by entity id; it must already hold World.entityCount slots
     * before load, which fills only the entries this map refers to and leaves the rest as they
     * were.
     */
    public static AnimBuffer[] spriteBank;
    private short width;
    private short height;
    private byte tileWidth;
    private byte tileHeight;
    private short pixelWidth;
    private short pixelHeight;
    /**
     * One byte per cell, row-major (index col + row*width); 255 leaves the cell unpainted, and any
     * other value selects a pair in tileVariants.
     */
    private byte[] groundLayer;
    /**
     * A value of 0 or more is the objectParts index of an object anchored at that cell; negative
     * values mean no object.
     */
    private byte[] objectLayer;
    /**
     * Positive values block movement; a value from -1 down names cell type -value-1 in
     * tileSprites.
     */
    private byte[] flagLayer;
    private byte layoutId;
    private short[] ruleIds;
    private short[][] ruleSprites;
    /**
     * Pairs of sprite id and frame, addressed by pair index.
     */
    private byte[] tileRefs;
    /**
     * Pairs of tileRefs pair index and transform, addressed by ground value.
     */
    private byte[] tileVariants;
    private byte ruleCount;
    private byte objectLayoutId;
    private short[] objectIds;
    private short[][] objectSprites;
    /**
     * Pairs of sprite id and frame, addressed by part id.
     */
    private byte[] objectRefs;
    /**
     * Each object's parts, four bytes per part: part id, animation argument, x offset and y
     * offset.
     */
    private byte[][] objectParts;
    private byte objectCount;
    private static int cameraX;
    private static int cameraY;
    /**
     * Visible tile range; draw recomputes these each call and then widens them by 8 tiles.
     */
    private static int tileColStart;
    private static int tileRowStart;
    private static int offsetX;
    private static int offsetY;
    private static int endCol;
    private static int endRow;
    private static byte tilesPerScreenX;
    private static byte tilesPerScreenY;
    /**
     * Room for 120 queued draws of three shorts each (id, x, y); queuing more in one frame throws.
     */
    private static short[] drawBuffer = new short[360];
    private static short drawCount;
    /**
     * Room for 40 entries, painted after everything in drawBuffer.
     */
    private static short[] deferredBuffer = new short[120];
    private static short deferredCount;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Graphics bufferGraphics;
    private static Image bufferImage;
    /**
     * Tile range already painted into the buffer; updateViewport compares against it so it paints
     * only newly exposed strips.
     */
    private static int cachedCol;
    private static int cachedColEnd;
    private static int cachedRow;
    private static int cachedRowEnd;
    /**
     * Set by load so that the next draw paints the whole view into the buffer.
     */
    private static boolean firstDraw;

    /**
     * Returns null when reading fails, since any exception is printed and swallowed. Each section
     * of map.bin is a count and count+1 offsets; skipping offsets[i] reaches entry i, and after
     * reading it, skipping offsets[count] - offsets[i+1] reaches the end of the section, which
     * holds only when each entry is exactly as long as the gap to the next offset.
     */
    public static TileMap load(int mapIndex) {
        TileMap tileMap = null;
        try {
            // bit set of the sprite entities referenced by this map
            long[] presentEntities = new long[World.entityCount / 64 + 1];
            DataInputStream dis = World.openResource("map.bin");

            byte mapCount = dis.readByte();
            // The map offsets are read only to move past their table; the entry loaded is chosen
            // by mapIndex in layoutOffsets.
            int[] mapOffsets = new int[mapCount + 1];
            for (int i = 0; i < mapOffsets.length; i++) {
                mapOffsets[i] = dis.readInt();
            }

            byte layoutCount = dis.readByte();
            int[] layoutOffsets = new int[layoutCount + 1];
            for (int i = 0; i < layoutOffsets.length; i++) {
                layoutOffsets[i] = dis.readInt();
            }

            dis.skip(layoutOffsets[mapIndex]);
            TileMap tm;
            (tm = new TileMap()).width = dis.readShort();
            tm.height = dis.readShort();
            tm.tileWidth = dis.readByte();
            tm.tileHeight = dis.readByte();
            tm.pixelWidth = (short) (tm.width * tm.tileWidth);
            tm.pixelHeight = (short) (tm.height * tm.tileHeight);
            tm.layoutId = dis.readByte();
            tm.objectLayoutId = dis.readByte();
            tm.groundLayer = new byte[tm.width * tm.height];
            dis.read(tm.groundLayer);
            tm.objectLayer = new byte[tm.width * tm.height];
            dis.read(tm.objectLayer);
            tm.flagLayer = new byte[tm.width * tm.height];
            dis.read(tm.flagLayer);
            dis.skip(layoutOffsets[layoutCount] - layoutOffsets[mapIndex + 1]);

            // Masked so that counts from 128 to 255 stay positive.
            int ruleCount = dis.readByte() & 0xff;
            int[] ruleOffsets = new int[ruleCount + 1];
            for (int i = 0; i < ruleOffsets.length; i++) {
                ruleOffsets[i] = dis.readInt();
            }

            dis.skip(ruleOffsets[tm.layoutId]);
            tm.ruleCount = dis.readByte();
            tm.ruleIds = new short[tm.ruleCount];
            tm.ruleSprites = new short[tm.ruleCount][];
            for (int i = 0; i < tm.ruleCount; i++) {
                tm.ruleIds[i] = dis.readShort();
                presentEntities[tm.ruleIds[i] / 64] |= 1L << tm.ruleIds[i] % 64;
            }
            for (int i = 0; i < tm.ruleCount; i++) {
                short spriteCount = dis.readShort();
                tm.ruleSprites[i] = new short[spriteCount];
                for (int j = 0; j < spriteCount; j++) {
                    tm.ruleSprites[i][j] = dis.readShort();
                }
            }

            // The stored count is in pairs, doubled to bytes: a count of 3 reads 6 bytes.
            tm.tileRefs = new byte[(dis.readByte() & 0xff) << 1];
            dis.read(tm.tileRefs);
            tm.tileVariants = new byte[(dis.readByte() & 0xff) << 1];
            dis.read(tm.tileVariants);
            dis.skip(ruleOffsets[ruleCount] - ruleOffsets[tm.layoutId + 1]);

            int objectLayoutCount = dis.readByte();
            int[] objectLayoutOffsets = new int[objectLayoutCount + 1];
            for (int i = 0; i < objectLayoutOffsets.length; i++) {
                objectLayoutOffsets[i] = dis.readInt();
            }

            dis.skip(objectLayoutOffsets[tm.objectLayoutId]);
            tm.objectCount = dis.readByte();
            tm.objectIds = new short[tm.objectCount];
            tm.objectSprites = new short[tm.objectCount][];
            for (int i = 0; i < tm.objectCount; i++) {
                tm.objectIds[i] = dis.readShort();
                presentEntities[tm.objectIds[i] / 64] |= 1L << tm.objectIds[i] % 64;
            }
            for (int i = 0; i < tm.objectCount; i++) {
                short spriteCount = dis.readShort();
                tm.objectSprites[i] = new short[spriteCount];
                for (int j = 0; j < spriteCount; j++) {
                    tm.objectSprites[i][j] = dis.readShort();
                }
            }

            tm.objectRefs = new byte[dis.readByte() << 1];
            dis.read(tm.objectRefs);
            int partCount = dis.readByte();
            tm.objectParts = new byte[partCount][];
            for (int i = 0; i < partCount; i++) {
                int partSize = dis.readByte();
                // Four bytes per part, so a part count of 2 reads 8 bytes.
                tm.objectParts[i] = new byte[partSize << 2];
                dis.read(tm.objectParts[i]);
            }
            dis.skip(objectLayoutOffsets[objectLayoutCount] - objectLayoutOffsets[tm.objectLayoutId + 1]);

            // Each entity's data length is the gap between its offset and the next, which lets
            // sprites the map never uses be skipped.
            int[] entityOffsets = new int[World.entityCount + 1];
            for (int i = 0; i < entityOffsets.length; i++) {
                entityOffsets[i] = dis.readInt();
            }

            for (int idx = 0; idx < World.entityCount; idx++) {
                if ((presentEntities[idx / 64] & 1L << idx % 64) != 0L) {
                    spriteBank[idx] = AnimBuffer.read(dis);
                } else {
                    dis.skip(entityOffsets[idx + 1] - entityOffsets[idx]);
                }
            }
            dis.close();

            // One column more than needed to cover the screen, because a scroll offset can show
            // part of a further tile; tileWidth 32 gives 240/32 = 7, 8 for the remainder, then 9.
            tilesPerScreenX = (byte) (240 / tm.tileWidth);

            tilesPerScreenY = (byte) (320 / tm.tileHeight);
            if (240 % tm.tileWidth != 0) {
                tilesPerScreenX++;
            }
            if (320 % tm.tileHeight != 0) {
                tilesPerScreenY++;
            }
            tilesPerScreenX++;
            tilesPerScreenY++;
            firstDraw = true;
            int bufW;
            // The width is always a multiple of tileWidth and wider than the screen: 16 gives 256,
            // 32 gives (7+2)*32 = 288. Being a multiple lets drawTiles wrap by subtracting the
            // buffer size once.
            if (240 % tm.tileWidth == 0) {
                bufW = 240 + tm.tileWidth;
            } else {
                bufW = (240 / tm.tileWidth + 2) * tm.tileWidth;
            }
            int bufH;
            // Two spare rows when 320 divides evenly: tileHeight 16 gives 352, 24 gives (13+2)*24
            // = 360.
            if (320 % tm.tileHeight == 0) {
                bufH = 320 + 2 * tm.tileHeight;
            } else {
                bufH = (320 / tm.tileHeight + 2) * tm.tileHeight;
            }
            // A new image is made when either size differs.
            if (bufW != bufferWidth || bufH != bufferHeight) {
                bufferWidth = bufW;
                bufferHeight = bufH;
                // The image is shared by all maps; reset drops it.
                bufferGraphics = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
            }
            tileMap = tm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tileMap;
    }

    /**
     * The mode argument is ignored; this always reads the flag layer.
     */
    public final int getLayerValue(byte mode, int x, int y) {
        // Pixel coordinates turn into a cell by integer division: x 40 with tileWidth 16 is column
        // 2. A point outside the map makes the array access throw.
        int tx = x / tileWidth;
        int layer = 2;
        int ty = y / tileHeight;
        int idx = tx + ty * width;
        TileMap map = this;
        switch (layer) {
            case 0: {
                return map.groundLayer[idx] & 0xFF;
            }
            case 1: {
                return map.objectLayer[idx];
            }
            case 2: {
                return map.flagLayer[idx];
            }
        }
        return -1;
    }

    /**
     * The layer argument is ignored and the flag layer is always written; x and y are pixels. The
     * index is returned cast to short.
     */
    public final short setFlagAt(byte layer, int x, int y, byte flag) {
        int tx = x / tileWidth;
        int ty = y / tileHeight;
        int idx = tx + ty * width;
        setLayerCell((byte) 2, flag, idx);
        return (short) idx;
    }

    /**
     * Here x and y are tile coordinates, and the given layer is used.
     */
    public final short setFlagAtIndex(byte layer, int x, int y, byte flag) {
        int idx = x + y * width;
        setLayerCell(layer, flag, idx);
        return (short) idx;
    }

    /**
     * Clears the flag layer cell at index idx and returns that index. dirFlag and type are
     * ignored.
     */
    public final short setFlagByIndex(byte dirFlag, short idx, byte type) {
        setLayerCell((byte) 2, (byte) 0, idx);
        return idx;
    }

    /**
     * A layer other than 0, 1 or 2 writes nothing.
     */
    private void setLayerCell(byte layer, byte value, int idx) {
        switch (layer) {
            case 0: {
                groundLayer[idx] = value;
                return;
            }
            case 1: {
                objectLayer[idx] = value;
                return;
            }
            case 2: {
                flagLayer[idx] = value;
                return;
            }
        }
    }

    public final boolean isBlocked(int x, int y) {
        int tx = x / tileWidth;
        int ty = y / tileHeight;
        int idx = tx + ty * width;
        // Any point outside the map counts as blocked, so the map edges act as walls. Rows past
        // the last fail the idx < groundLayer.length test, since tx < width is already checked.
        if (x >= 0 && y >= 0 && tx < width && idx >= 0 && idx < groundLayer.length) {
            int flag = flagLayer[idx];
            if (flag > 0) {
                return true;
            }
            // Only -1 to -123 list occupants; 0 and -124 to -128 never block.
            if (flag <= -1 && -124 < flag) {
                int type = -flag - 1;

                // A full group of five blocks without checking its occupants.
                if (tileTypeSpriteCounts[type] == 5) {
                    return true;
                }
                Actor actor = null;
                for (int k = 0; k < tileTypeSpriteCounts[type]; k++) {
                    short spriteIdentifier;
                    if ((spriteIdentifier = tileSprites[type * 5 + k]) < 120) {
                        actor = World.actors[World.actorIndex[spriteIdentifier]];
                    } else if ((actor = World.heroes[spriteIdentifier - 120]).hasFlag(16384)) {
                        return false;
                    }
                    if (actor != null) {
                        // attrs[4] of 0 or 100 lets movement through and any other value blocks;
                        // draw uses the same two values to paint an actor at once or deferred.
                        switch (actor.attrs[4]) {
                            case 0: {
                                break;
                            }
                            case 100: {
                                break;
                            }
                            default:
                                return true;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Drops only the per-map arrays; the shared buffer and spriteBank stay. Any method that reads
     * a layer throws after this.
     */
    public final void release() {
        groundLayer = null;
        objectLayer = null;
        flagLayer = null;
        ruleIds = null;
        ruleSprites = null;
        tileRefs = null;
        tileVariants = null;
        objectIds = null;
        objectSprites = null;
        objectRefs = null;
        objectParts = null;
    }

    /**
     * Paint order is: ground buffer, then actors with attrs[4] 0 as the scan meets them, then the
     * drawBuffer queue, then deferred actors, so each stage covers the one before it.
     */
    public final void draw(Graphics g, int scrollX, int scrollY, boolean visible) {
        cameraX = scrollX;
        cameraY = scrollY;
        tileRowStart = scrollY / tileHeight;
        tileColStart = scrollX / tileWidth;
        endRow = tileRowStart + tilesPerScreenY;
        endCol = tileColStart + tilesPerScreenX;
        offsetY = -(scrollY % tileHeight);
        offsetX = -(scrollX % tileWidth);
        // Map pixel x lies at x % bufferWidth in the buffer because drawTiles wraps the same way.
        // With bufferWidth 256 and scrollX 100, remX is 100 and endRemX is 84; since 84 is not
        // above 100 the view wraps: buffer columns 100..255 fill screen 0..155 and columns 0..83
        // fill 156..239.
        int remX = scrollX % bufferWidth;
        int remY = scrollY % bufferHeight;
        int endRemX = (scrollX + 240) % bufferWidth;
        int endRemY = (scrollY + 320) % bufferHeight;
        if (firstDraw) {
            // After this first call, the buffer is refilled only by calls to updateViewport.
            updateViewport(scrollX, scrollY, firstDraw);
            firstDraw = !firstDraw;
        }
        // the ground buffer wraps around, so the screen may need up to four pieces of it
        if (endRemX > remX) {
            if (endRemY > remY) {
                drawBufferRegion(g, remX, remY, 240, 320, 0, 0);
            } else {
                drawBufferRegion(g, remX, remY, 240, 320 - endRemY, 0, 0);
                drawBufferRegion(g, remX, 0, 240, endRemY, 0, 320 - endRemY);
            }
        } else if (endRemY > remY) {
            // Only the columns wrap here: two side-by-side pieces.
            drawBufferRegion(g, remX, remY, 240 - endRemX, 320, 0, 0);
            drawBufferRegion(g, 0, remY, endRemX, 320, 240 - endRemX, 0);
        } else {
            // Both directions wrap, so the four corner pieces are drawn.
            drawBufferRegion(g, remX, remY, 240 - endRemX, 320 - endRemY, 0, 0);
            drawBufferRegion(g, remX, 0, 240 - endRemX, endRemY, 0, 320 - endRemY);
            drawBufferRegion(g, 0, remY, endRemX, 320 - endRemY, 240 - endRemX, 0);
            drawBufferRegion(g, 0, 0, endRemX, endRemY, 240 - endRemX, 320 - endRemY);
        }
        boolean objectsOn = visible;
        Graphics target = g;
        TileMap map = this;
        drawCount = 0;
        deferredCount = 0;
        int row;
        // The unwidened start is kept so that screen positions stay relative to the visible
        // top-left tile.
        row = tileRowStart;
        int col = tileColStart;
        // The scan is widened by 8 tiles on each side, so objects and actors whose cells lie up to
        // 8 tiles off screen are still queued.
        tileRowStart += -8;
        endRow += 8;
        tileColStart += -8;
        endCol += 8;
        for (int r = tileRowStart; r < endRow; r++) {
            if (r >= 0 && r < map.height) {
                int rowBase = r * map.width;
                for (int c = tileColStart; c < endCol; c++) {
                    if (c >= 0 && c < map.width) {
                        int cell = rowBase + c;
                        short role;
                        if ((role = map.objectLayer[cell]) != -1 && role > -1) {
                            // With tileWidth 16 and scrollX 40: col 2 and offsetX -8, so an object
                            // at column 5 lands at (5-2)*16-8 = 40, which is 5*16-40.
                            int px = (c - col) * map.tileWidth + offsetX;
                            int py = (r - row) * map.tileHeight + offsetY;
                            // negative ids mark map objects, positive ones actors
                            drawBuffer[drawCount++] = (short) (-(role + 1));
                            drawBuffer[drawCount++] = (short) px;
                            drawBuffer[drawCount++] = (short) py;
                        }
                        short flag;
                        if ((flag = map.flagLayer[cell]) > -128) {
                            if (flag < 0) {
                                if (objectsOn) {
                                    short type = (short) (-flag - 1);
                                    for (int slot = 0; slot < tileTypeSpriteCounts[type]; slot++) {
                                        short spriteIdentifier;
                                        Actor actor;
                                        if ((spriteIdentifier = tileSprites[type * 5 + slot]) < 120) {
                                            actor = World.actors[World.actorIndex[spriteIdentifier]];
                                        } else {
                                            actor = World.heroes[spriteIdentifier - 120];
                                        }
                                        // The actor is placed by its own position, attrs[8] and
                                        // attrs[9], not by the cell being scanned.
                                        int screenX = actor.attrs[8] - cameraX;
                                        int screenY = actor.attrs[9] - cameraY;
                                        switch (actor.attrs[4]) {
                                            case 0: {
                                                // Painted at once, so it lies under every queued
                                                // draw.
                                                actor.paint(target, screenX, screenY);
                                                break;
                                            }
                                            case 100: {
                                                deferredBuffer[deferredCount++] = actor.attrs[1];
                                                deferredBuffer[deferredCount++] = (short) screenX;
                                                deferredBuffer[deferredCount++] = (short) screenY;
                                                break;
                                            }
                                            default:
                                                drawBuffer[drawCount++] = actor.attrs[1];
                                                drawBuffer[drawCount++] = (short) screenX;
                                                drawBuffer[drawCount++] = (short) screenY;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Queued entries are painted in scan order, rows top to bottom, so later rows overlap
        // earlier ones.
        for (int i = 0; i < drawCount; i += 3) {
            if (drawBuffer[i] < 0) {
                short x = drawBuffer[i + 1];
                short y = drawBuffer[i + 2];
                // Undoes the -(role+1) encoding: -1 gives part list 0.
                int partsIndex = -(drawBuffer[i] + 1);
                Graphics partTarget = target;
                TileMap owner = map;
                int partTotal = owner.objectParts[partsIndex].length >> 2;
                for (int jj = 0; jj < partTotal; jj++) {
                    int offset = jj << 2;
                    byte partId = owner.objectParts[partsIndex][offset++];
                    byte animId = owner.objectParts[partsIndex][offset++];
                    byte offX = owner.objectParts[partsIndex][offset++];
                    byte offY = owner.objectParts[partsIndex][offset];
                    // The part id selects a pair in objectRefs; part id 3 reads objectRefs[6] and
                    // [7].
                    int base = partId << 1;
                    byte sprId = owner.objectRefs[base++];
                    byte frameId = owner.objectRefs[base];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; animId goes to the same parameter
                    // that drawTiles fills with a transform.
                    spriteBank[sprId].drawFrame(partTarget, frameId, x + offX, y + offY, 20, animId);
                }
            } else {
                Actor worldActor;
                // An entry is painted only if the lookup finds an entity and that entity has flag
                // 16.
                if ((worldActor = World.getEntity(drawBuffer[i])) != null && worldActor.hasFlag(16)) {
                    worldActor.paint(target, drawBuffer[i + 1], drawBuffer[i + 2]);
                }
            }
        }
        // Deferred actors go last, so they cover everything else.
        for (int i = 0; i < deferredCount; i += 3) {
            Actor worldActor;
            if ((worldActor = World.getEntity(deferredBuffer[i])) != null && worldActor.hasFlag(16)) {
                worldActor.paint(target, deferredBuffer[i + 1], deferredBuffer[i + 2]);
            }
        }
    }

    /**
     * Zero sizes make the next load create a new image even when the size matches.
     */
    public static void reset() {
        bufferHeight = 0;
        bufferWidth = 0;
        bufferGraphics = null;
        bufferImage = null;
    }

    /**
     * colEnd is ccol plus 240/tileWidth rounded up: tileWidth 16 and cx 40 give columns 2..17.
     * rowEnd is crow + 320/tileHeight + 1.
     */
    public final void updateViewport(int cx, int cy, boolean forceReload) {
        int ccol = cx / tileWidth;
        int colEnd = ccol + (240 + tileWidth - 1) / tileWidth;
        int crow = cy / tileHeight;
        int rowEnd = crow + 320 / tileHeight + 1;
        // Paints the whole range and sets the cache, so the checks below find no change.
        if (forceReload) {
            drawTiles(ccol, crow, colEnd, rowEnd);
            cachedCol = ccol;
            cachedRow = crow;
            cachedColEnd = colEnd;
            cachedRowEnd = rowEnd;
        }
        // Scrolling right paints from past the old end to the new end: cached 2..17 moving to
        // 3..18 paints only column 18. Scrolling left paints from the new start to just before the
        // old one.
        if (cachedCol != ccol || cachedColEnd != colEnd) {
            int startCol;
            int endCol;
            if (cachedCol < ccol) {
                startCol = cachedColEnd + 1;
                endCol = colEnd;
            } else {
                startCol = ccol;
                endCol = cachedCol - 1;
            }
            // Column strips use the new row range, before the row cache is updated.
            drawTiles(startCol, crow, endCol, rowEnd);
            cachedCol = ccol;
            cachedColEnd = colEnd;
        }
        // Rows are handled the same way, across the new column range.
        if (cachedRow != crow || cachedRowEnd != rowEnd) {
            int startRow;
            int endRow;
            if (cachedRow < crow) {
                startRow = cachedRowEnd + 1;
                endRow = rowEnd;
            } else {
                startRow = crow;
                endRow = cachedRow - 1;
            }
            drawTiles(ccol, startRow, colEnd, endRow);
            cachedRow = crow;
            cachedRowEnd = rowEnd;
        }
    }

    /**
     * Both ends are inclusive and clamped to the map; a range with start past end paints nothing.
     */
    private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= this.width) {
            endCol = this.width - 1;
        }
        if (endRow >= this.height) {
            endRow = this.height - 1;
        }
        // Positions wrap modulo the buffer size, so a cell always lands on the same buffer spot
        // (row r at r*tileHeight % bufferHeight), which is what draw relies on.
        int destY = startRow * tileHeight % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int destX = startCol * tileWidth % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                int tile;
                // A ground value of 255 skips drawing, leaving whatever pixels the buffer already
                // held there.
                if ((tile = groundLayer[this.width * row + col] & 0xFF) != 255) {
                    // Ground value 3 reads tileVariants[6] and [7]; the first picks a tileRefs
                    // pair, the second is the transform.
                    int variant = tileVariants[tile << 1] & 0xFF;
                    int transform = tileVariants[(tile << 1) + 1] & 0xFF;
                    int ref = variant << 1;
                    int sprite = tileRefs[ref++] & 0xFF;
                    int frame = tileRefs[ref] & 0xFF;
                    spriteBank[sprite].drawFrame(bufferGraphics, frame, destX, destY, 20, transform);
                }
                // One subtraction is enough because the buffer size is a multiple of the tile
                // size.
                if ((destX += tileWidth) >= bufferWidth) {
                    destX -= bufferWidth;
                }
            }
            if ((destY += tileHeight) >= bufferHeight) {
                destY -= bufferHeight;
            }
        }
    }

    /**
     * The whole image is offset so buffer point (srcX, srcY) lands on (destX, destY), and the clip
     * limits drawing to a w by h rectangle; the full-screen clip is then restored.
     */
    private static void drawBufferRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        g.setClip(destX, destY, w, h);
        g.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    public final int getPixelWidth() {
        return pixelWidth;
    }

    public final int getPixelHeight() {
        return pixelHeight;
    }

    public final int getTileWidth() {
        return tileWidth;
    }

    public final int getTileHeight() {
        return tileHeight;
    }
}
