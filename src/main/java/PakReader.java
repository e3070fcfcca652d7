/*
 * Loads one resource pack, named from a group and file number, by reading tagged sections from a
 * stream until a -1 tag. It fills public tables that SpriteAnimator reads directly. Sections
 * depend on each other's arrays: the header (0) and image count (1) must come before sprites (4),
 * and tables (6) must come before images, whether the images are embedded (2) or loaded afterwards
 * from separate PNG resources. The palette (3) must also come first whenever a nonzero palette
 * index is chosen. Decoded images can be recolored by rewriting their PNG palette, and a static
 * cache shares them between readers.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PakReader {
    /**
     * Shared by every reader. Keys are the image path plus "p" and its palette key: with the
     * default separator, group 3, file 1, image 0 and key 2 give /b3c1g0p2. The same image under
     * another palette key is therefore decoded and cached separately.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Every successfully constructed reader is appended here, and nothing in this class removes
     * them.
     */
    private static Vector instances = new Vector();
    public Image[] images;
    /**
     * Indexed by sheet (image index), then by slot within that sheet. Each slot holds six shorts;
     * SpriteAnimator reads 2 and 3 as the draw offset into the sheet and 4 and 5 as the clip width
     * and height.
     */
    public short[][][] spriteData;
    public int imageCount;
    /**
     * Maps a sprite id to {sheet, slot in spriteData}. It is sized by the header and filled by
     * readSprites.
     */
    public short[][] indexTable;
    public short[][][] frameBounds;
    /**
     * For each sequence, frame and part: image id, x, y, and a flag mask built from two booleans.
     */
    public short[][][][] frameParts;
    public int[][] palette;
    public char[] paletteKeys;
    public char[][] partOffsets;
    /**
     * One row per palette index, giving for each image the key into palette that recolors it.
     */
    public char[][] imagePalettes;
    /**
     * A value of 0 keeps stored image colors and leaves part ids unshifted in SpriteAnimator.draw.
     */
    public char paletteIndex;
    public DataInputStream reader;
    public int groupId;
    public int fileIndex;
    public char[][][] cellGrid;
	public static String pathSeparator = "/";
	public byte[][] paletteRgb;
	/**
	 * Filled lazily by initCrcTable on the first CRC computation.
	 */
	public int[] crcTable = new int[256];
	public boolean crcTableReady = false;

    public PakReader(int group, int file, int palette) throws Exception {
        super();
        groupId = group;
        fileIndex = file;
        paletteIndex = (char) palette;
        // Loading happens before registration, so a pack that throws while reading is never added
        // to instances.
        load();
        instances.addElement(this);
    }

    public PakReader(int group, int file) throws Exception {
        this(group, file, 0);
    }

    private void load() throws Exception {
        boolean needLoad = true;
        String base = new StringBuffer().append(pathSeparator).append("b").append(groupId).append("c").append(fileIndex).toString();
        // For group 3, file 1, the pack is /b3c1.pak.
        reader = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(base).append(".pak").toString()));
        byte tag;
        // One tag byte is read per section. The -1 terminator and unknown tags both fall to the
        // default branch; an unknown tag's body is not skipped, so its bytes would be read as the
        // next tag.
        do {
            switch (tag = reader.readByte()) {
                case 0:
                    readHeader();
                    break;
                case 1:
                    readImageCount();
                    break;
                case 2:
					// Embedded images make the later load from separate resources unnecessary.
					needLoad = false;
                    readImages(base);
                    break;
                case 3:
                    readPalette();
                    break;
                case 4:
                    readSprites();
                    break;
                case 5:
                    readFrames();
                    break;
                case 6:
                    readTables();
                    break;
                case 7:
                    readCellGrid();
                    break;
                default:
                    break;
            }
        } while (tag != -1);
        reader.close();
        reader = null;
		// images not embedded in the pak are loaded from separate resources
		if(needLoad) loadImages(base);
        // Requests a collection once the stream and the temporary arrays are released.
        System.gc();
    }
	
	private void loadImages(String base) throws Exception {
		for (int index = 0; index < imageCount; index++)
        {
            String itemName = new StringBuffer().append(base).append("g").append(index).toString();
            // The key reads imagePalettes even when paletteIndex is 0, so table 0 must have been
            // read by then.
            String cacheKey = new StringBuffer().append(itemName).append("p").append((int) imagePalettes[paletteIndex][index]).toString();
            if (imageCache.containsKey(cacheKey))
            {
                images[index] = (Image) imageCache.get(cacheKey);
            }
            else
            {
                // A nonzero palette needs the raw PNG bytes so that createImage can rewrite their
                // palette; otherwise the image is loaded by name, unchanged.
                if (paletteIndex != '\0') 
				{
                    char key = imagePalettes[paletteIndex][index];
					images[index] = createImage(GameCanvas.instance.readResource(new StringBuffer().append(itemName).append(".png").toString()), palette[key]);
                }
				else 
				{
                    images[index] = GameCanvas.instance.loadImage(itemName);
				}
                imageCache.put(cacheKey, images[index]);
            }
        }
	}

    private void readCellGrid() throws Exception {
        // Dimensions are unsigned 16-bit values. Cells follow column by column, with x as the
        // outer loop, each cell as two chars.
        int width = reader.readShort() & 65535;
        int height = reader.readShort() & 65535;
        cellGrid = new char[width][height][2];
        for (int x = 0; x < width; x += 1) {
            for (int y = 0; y < height; y += 1) {
                cellGrid[x][y][0] = reader.readChar();
                cellGrid[x][y][1] = reader.readChar();
            }
        }
    }

    private void readImages(String base) throws Exception {
        for (int index = 0; index < imageCount; index++) {
            // Each embedded image is its byte length followed by its PNG data.
            int size = reader.readInt();
			String itemName = new StringBuffer().append(base).append("g").append(index).toString();
            String cacheKey = new StringBuffer().append(itemName).append("p").append((int) imagePalettes[paletteIndex][index]).toString();
            if (imageCache.containsKey(cacheKey)) {
				// A cached image's bytes are still consumed so the stream stays aligned on the
				// next image.
				reader.readFully(new byte[size]);
                images[index] = (Image) imageCache.get(cacheKey);
            }
            else
            {
                byte[] data = new byte[size];
                reader.readFully(data);
				if (paletteIndex != '\0') {
                    char key = imagePalettes[paletteIndex][index];
					images[index] = createImage(data, palette[key]);
                } else {
                    images[index] = Image.createImage(data, 0, data.length);
				}
                imageCache.put(cacheKey, images[index]);
            }
        }
    }

    private void readTables() throws Exception {
        // There is one table per palette index. Each holds part id offsets, then per-image palette
        // keys, and each list is prefixed by its char count.
        short tableCount = reader.readShort();
        partOffsets = new char[tableCount][];
        imagePalettes = new char[tableCount][];
        for (int table = 0; table < tableCount; table += 1) {
            char offsetCount = reader.readChar();
            partOffsets[table] = new char[offsetCount];
            for (int k = 0; k < offsetCount; k += 1) {
                partOffsets[table][k] = reader.readChar();
            }
            char paletteCount = reader.readChar();
            imagePalettes[table] = new char[paletteCount];
            for (int k = 0; k < paletteCount; k += 1) {
                imagePalettes[table][k] = reader.readChar();
            }
        }
    }

    private void readFrames() throws Exception {
        int sequenceCount = reader.readShort() & 65535;
        frameBounds = new short[sequenceCount][][];
        frameParts = new short[sequenceCount][][][];
        for (int sequence = 0; sequence < sequenceCount; sequence += 1) {
            int frameCount = reader.readShort() & 65535;
            frameBounds[sequence] = new short[frameCount][4];
            frameParts[sequence] = new short[frameCount][][];
            for (int frame = 0; frame < frameCount; frame += 1) {
                frameBounds[sequence][frame][0] = reader.readShort();
                frameBounds[sequence][frame][1] = reader.readShort();
                frameBounds[sequence][frame][2] = reader.readShort();
                frameBounds[sequence][frame][3] = reader.readShort();
                // The part count is one unsigned byte, so a frame holds at most 255 parts.
                int partCount = reader.readByte() & 255;
                frameParts[sequence][frame] = new short[partCount][4];
                for (int part = 0; part < partCount; part += 1) {
                    for (int k = 0; k < 3; k++) {
                        frameParts[sequence][frame][part][k] = reader.readShort();
                    }
                    // The two booleans become a mask in element 3: the first adds 1, the second
                    // adds 2, so both true gives 3.
                    for (int k = 1; k <= 2; k++) {
                        if (reader.readBoolean()) frameParts[sequence][frame][part][3] += k;
                    }
                }
            }
        }
    }

    private void readSprites() throws Exception {
        int sheet = reader.readByte() & 255;
        int spriteCount = reader.readShort() & 65535;
        // Relies on spriteData from the image-count section and indexTable from the header, both
        // allocated earlier.
        spriteData[sheet] = new short[spriteCount][6];
        for (int sprite = 0; sprite < spriteCount; sprite += 1) {
            short spriteId = reader.readShort();
            // Records where this id's data lives, so draw can go from an id to its sheet and slot.
            indexTable[spriteId][0] = (short) sheet;
            indexTable[spriteId][1] = (short) sprite;
            for (int k = 0; k < 6; k++) {
                spriteData[sheet][sprite][k] = reader.readShort();
            }
        }
    }

    private void readImageCount() throws Exception {
        imageCount = reader.readByte() & 255;
        images = new Image[imageCount];
        spriteData = new short[imageCount][][];
    }

    private void readHeader() throws Exception {
        // The first two shorts are skipped; the third, read unsigned, sizes indexTable.
        reader.readShort();
        reader.readShort();
        indexTable = new short[reader.readShort() & 65535][2];
    }

    private void readPalette() throws Exception {
        char paletteCount = reader.readChar();
        palette = new int[paletteCount][];
        paletteKeys = new char[paletteCount];
        for (int idx = 0; idx < paletteCount; idx++) {
            paletteKeys[idx] = reader.readChar();
            palette[idx] = new int[reader.readChar()];
            for (int j = 0; j < palette[idx].length; j++) {
                palette[idx][j] = reader.readInt();
            }
        }
		// Base colors come from palette 0, which must therefore exist. Each int is split into RGB
		// bytes, e.g. 0x00FF8040 gives 0xFF, 0x80, 0x40. createImage matches PNG palette entries
		// against these.
		paletteRgb = new byte[palette[0].length][3];
		for (int idx = 0; idx < palette[0].length; idx++) {
		    paletteRgb[idx][0] = (byte)(palette[0][idx] >> 16 & 0xFF);
		    paletteRgb[idx][1] = (byte)(palette[0][idx] >> 8 & 0xFF);
		    paletteRgb[idx][2] = (byte)(palette[0][idx] & 0xFF);
		}
		// The keys are read only to advance the stream and are dropped here.
		paletteKeys = null;
    }

    // Recolors the PLTE chunk of a PNG by matching base palette entries and rewrites the chunk CRC
    public final Image createImage(byte[] data, int[] colors) {
        // The scan starts at byte 32, before the first chunk that follows a standard IHDR, which
        // ends at byte 33.
        int pos = 32;
        // scan for the "PLTE" chunk type
        while (data[pos] != 'P' || data[pos + 1] != 'L' || data[pos + 2] != 'T' || data[pos + 3] != 'E') pos++;
        // pos now points at the first palette byte.
        pos += 4;
        // Only the low two bytes of the big-endian chunk length are used, read from just before
        // the type. A PLTE holds at most 768 bytes, so two bytes are enough.
        int chunkLength = (data[pos - 5] & 255) + ((data[pos - 6] & 255) << 8);
        for (int entry = 0; entry < chunkLength; entry += 3) {
			boolean matched = false;
            // Each entry takes the first base color whose channels agree in their top four bits.
            // For example, 0x83,0x47,0x12 matches base 0x80,0x40,0x1F because both mask to
            // 0x80,0x40,0x10. Unmatched entries keep their color, and colors is indexed in step
            // with paletteRgb.
            for (int color = 0; !matched && color < colors.length; color++) {
                if ((data[pos + entry] & 240) == (paletteRgb[color][0] & 240) 
				&& (data[pos + entry + 1] & 240) == (paletteRgb[color][1] & 240) 
				&& (data[pos + entry + 2] & 240) == (paletteRgb[color][2] & 240)) {
					data[pos + entry] = (byte) (colors[color] >> 16 & 0xFF);
					data[pos + entry + 1] = (byte) (colors[color] >> 8 & 0xFF);
					data[pos + entry + 2] = (byte) (colors[color] & 0xFF);
					matched = true;
                }
            }
        }
        // The chunk CRC covers the type and data, so it is recomputed after the in-place edit and
        // written big-endian right after the data.
        int crcPos = pos + chunkLength;
        int crc = this.crc32(data, pos - 4, chunkLength + 4);
        data[crcPos] = (byte) ((crc & 0xFF000000) >> 24);
        data[crcPos + 1] = (byte) ((crc & 0xFF0000) >> 16);
        data[crcPos + 2] = (byte) ((crc & 0xFF00) >> 8);
        data[crcPos + 3] = (byte) (crc & 255);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Updates the CRC one byte at a time through the table; masking with 255 removes the byte's
     * sign extension.
     */
    public final int updateCrc(int crc, byte[] data, int offset, int length) {
        int value = crc;
        if (!this.crcTableReady) this.initCrcTable();
        for (int k = 0; k < length; k++) {
            value = this.crcTable[(value ^ data[offset + k]) & 255] ^ value >>> 8;
        }
        return value;
    }

    public final int crc32(byte[] data, int offset, int length) {
        // Starts from all ones and inverts the result, as the CRC-32 on PNG chunks requires.
        return this.updateCrc(-1, data, offset, length) ^ -1;
    }

    public final void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            // Each entry is the CRC of the single byte n after eight shift steps.
            int value = n;
            for (int k = 0; k < 8; k++) {
                // The reversed CRC-32 polynomial.
                if ((value & 1) == 1) value = 0xEDB88320 ^ value >>> 1;
                else value >>>= 1;
            }
            this.crcTable[n] = value;
        }
        this.crcTableReady = true;
    }
}
