/*
 * Builds and scrolls a tiled background made of 8-pixel tiles. loadTiles decodes a .tbg resource
 * into a tile sheet image. buildTileMap turns the 16-by-10 grid in BombCanvas.terrain into a
 * 32-wide map of tile numbers. setView paints the visible cells into a 25-by-23 tile back buffer;
 * these three run in that order before any scrolling. Each scroll call moves the view one pixel,
 * paints up to three tiles of the incoming edge into the spare buffer row or column, and shifts
 * the band and strip fields that drawLayers uses to copy the wrapped buffer to the screen;
 * drawTile takes its inputs through the shared fields destX, destY, cellOffsetX and cellOffsetY
 * rather than parameters.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileBackground {
	/**
	 * Width of each wave strip's clip in drawWaves.
	 */
	int screenWidth = 176;

	/** source position of the current tile inside the tile sheet */
	int tileOffsetX;
	int tileOffsetY;

	/** target position inside the back buffer (in tiles before drawTile shifts it to pixels) */
	int destX;
	int destY;

	short scratchShort;

	/** map row reached while filling a column */
	int mapRow;

	/** buffer position, wrapped around the back buffer */
	int wrappedPos;

	/**
	 * Horizontal offset in pixels of each 4-pixel wave strip; the constructor seeds entries 0 to
	 * 53 and drawWaves advances entries 0 to 52 on each call.
	 */
	byte[] waveOffsets = new byte[54];
	/**
	 * Current step, +1 or -1, added to the matching waveOffsets entry; its sign flips once that
	 * offset passes 15 or -15.
	 */
	byte[] waveSteps = new byte[54];
	/**
	 * Direction used only while the constructor seeds waveOffsets, then reset to 1.
	 */
	byte waveDirection = 1;
	byte waveTemp;
	int frameCount = 0;
	int stripY;
	/**
	 * Toggles between 0 and 1 on each pass; offsets 10 or more away from zero advance only when it
	 * is 0, so they move at half speed.
	 */
	int waveParity = 0;

	boolean isEmpty = false;

	/** view position in pixels */
	public int pixelX;
	public int pixelY;

	/** view position in map cells */
	public int cellX;
	public int cellY;

	/** tiles of the incoming top / bottom row already drawn */
	public int topTilesDrawn;
	public int bottomTilesDrawn;

	/** sub-tile vertical scroll (-7..7) */
	public int verticalScroll;

	/** tiles of the incoming left / right column already drawn */
	public int leftTilesDrawn;
	public int rightTilesDrawn;

	/** sub-tile horizontal scroll (-7..7) */
	public int horizontalScroll;

	/**
	 * Screen y of the two bands drawLayers copies; band2Y is only ever set to -8.
	 */
	int band1Y;
	int band2Y;
	/**
	 * Screen x of the two strips; rightX is only ever set to -8, while leftX moves one pixel per
	 * horizontal scroll step.
	 */
	int leftX;
	int rightX;

	/**
	 * Map size in pixels, set at the end of loadTiles from the map size in cells and the tile
	 * size.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;

	/** divisor for the scaled source rows of the bands */
	public int scrollScale;

	/**
	 * Back buffer source rows multiplied by scrollScale; drawLayers divides them back, so with
	 * scrollScale 200 a value of 36800 means row 184.
	 */
	private int band1SourceY;
	private int band2SourceY;
	/**
	 * Band heights in pixels; each scrollUp step moves one row from band 1 to band 2.
	 */
	private int band1Height;
	private int band2Height;
	/**
	 * Source x and width of the two strips; scrolling right grows leftWidth and shrinks rightWidth
	 * by one per step, scrolling left does the reverse.
	 */
	private int leftSourceX;
	private int rightSourceX;
	private int leftWidth;
	private int rightWidth;

	public int speedScale = 1;
	public int speedOffset = 0;

	/**
	 * Tile size read from the file header; the decoding and drawing code works in fixed 8-by-8
	 * cells.
	 */
	byte tileHeight;
	byte tileWidth;

	int bytesPerRow;

	int scratchInt;

	/**
	 * First header byte; used both as the number of colour entries per palette and to pick 16 or
	 * 32 bytes of pixel data per tile (16 when it is 4).
	 */
	byte bitsPerIndex;

	/** back buffer row / column where the next incoming row / column goes */
	int edgeRow;
	/**
	 * edgeColumn stays equal to (originColumn + 24) mod 25, the one buffer column outside the
	 * view's 24, so scrollLeft and scrollRight both paint their incoming column there; likewise
	 * edgeRow stays (originRow + 22) mod 23 after setView.
	 */
	int edgeColumn;

	/** back buffer column / row that holds the first visible map cell */
	int originColumn;
	int originRow;

	/**
	 * Map size in cells; loadTiles forces 32 by 20 when fixedMap is set.
	 */
	public int mapHeight;
	public int mapWidth;

	/** cell offset, relative to the view, of the tile drawn by drawTile */
	public byte cellOffsetX;
	/**
	 * Values -1 and 24 for x, or -1 and 22 for y, address cells just outside the 24-by-22 view for
	 * the incoming edges.
	 */
	public byte cellOffsetY;

	public int userValue;

	/**
	 * Number of tiles in the sheet; buildTileMap adds half of it to pick the lower tile of each
	 * block.
	 */
	int tileIndexCount;

	/** main offscreen buffer (200x184) */
	Image backBuffer = Image.createImage(200, 184);

	/**
	 * backBuffer's 200 by 184 pixels hold 25 columns by 23 rows of tiles, the source of the wrap
	 * moduli 25 and 23 in the scroll methods; drawTile leaves this clip on the last cell drawn.
	 */
	Graphics bufferGraphics = backBuffer.getGraphics();

	/** tile index of every map cell */
	private short[] tileMap = new short[726];

	/** tile sprite sheet, 16 tiles per row */
	Image tileSheet = null;

	/**
	 * Drawn by drawWaves; it starts null and has to be assigned before that call.
	 */
	Image waveImage = null;

	private byte[] tileVariant = null;

	Random random = new Random();

	/**
	 * Seeds waveOffsets as a ramp from 0: an entry steps by one while the previous value lies
	 * strictly between -10 and 10, and only on every other entry beyond that, reversing once a
	 * value passes 15 or -15. For example entries 0 to 10 hold 0 to 10, then the value rises by
	 * one every second entry until it reaches 16 and turns back.
	 */
	public TileBackground() {
		tileVariant = new byte[2];
		waveDirection = 1;
		waveOffsets[0] = 0;
		waveParity = 0;
		for (int i = 0; i < 53; i++) {
			waveParity++;
			if (waveParity > 1) {
				waveParity = 0;
			}
			if (waveOffsets[i] < 10 && waveOffsets[i] > -10) {
				waveOffsets[i + 1] = (byte) (waveOffsets[i] + waveDirection);
				waveSteps[i] = waveDirection;
				if (waveOffsets[i + 1] > 15 || waveOffsets[i + 1] < -15) {
					waveDirection *= -1;
				}
			} else {
				if (waveParity == 0) {
					waveOffsets[i + 1] = (byte) (waveOffsets[i] + waveDirection);
					waveSteps[i] = waveDirection;
					if (waveOffsets[i + 1] > 15 || waveOffsets[i + 1] < -15) {
						waveDirection *= -1;
					}
				} else {
					waveOffsets[i + 1] = waveOffsets[i];
					waveSteps[i] = waveDirection;
				}
			}
		}
		// Reset so drawWaves starts toggling waveParity from 0.
		waveDirection = 1;
		waveParity = 0;
	}

	/**
	 * Reads a little-endian header, the palettes, the packed pixel data and one palette number per
	 * tile, then paints every tile pixel by pixel into tileSheet. With fixedMap the file's palette
	 * count is kept and the map is forced to 32 by 20; without it 256 palettes are read. Any
	 * exception while reading or drawing is swallowed, and the fields after the try block are
	 * still set from whatever was read.
	 */
	public void loadTiles(String name, boolean fixedMap) {
		// load a .tbg tile set and render its tiles into the tile sheet
		byte[] pixelData = new byte[7360];
		// The fixed buffers cap a set at 230 tiles: 7360 bytes is 230 tiles of 32 bytes, plus one
		// palette byte per tile.
		byte[] paletteIndices = new byte[230];

		isEmpty = false;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name + ".tbg"));
			this.bitsPerIndex = (byte) stream.read();
			int paletteCount = stream.read();
			if (!fixedMap) {
				paletteCount = 256;
			}

			// Header values are 16 bits, low byte first, e.g. bytes 0x2C then 0x01 give 300.
			this.tileIndexCount = stream.read() + (stream.read() << 8);
			this.tileWidth = (byte) stream.read();
			this.tileHeight = (byte) stream.read();
			this.mapWidth = stream.read() + (stream.read() << 8);
			if (fixedMap) {
				this.mapWidth = 32;
			}

			this.mapHeight = stream.read() + (stream.read() << 8);
			if (fixedMap) {
				this.mapHeight = 20;
			}

			// One row of colours per palette; each colour packs red, green and blue in 4 bits
			// each.
			short[][] palettes = new short[paletteCount][this.bitsPerIndex];

			for (int palette = 0; palette < paletteCount; palette++) {
				for (int entry = 0; entry < this.bitsPerIndex; entry++) {
					palettes[palette][entry] = (short) (stream.read() + (stream.read() << 8));
				}
			}

			System.gc();
			// 16 bytes per tile when bitsPerIndex is 4, otherwise 32.
			stream.readFully(pixelData, 0, this.tileIndexCount << ((this.bitsPerIndex == 4) ? 4 : 5));
			stream.readFully(paletteIndices, 0, this.tileIndexCount);
			stream.close();
			stream = null;
			System.gc();
			int sheetWidth;
			int sheetHeight;
			// Sets of up to 16 tiles make a sheet one row high and exactly as wide as needed;
			// larger ones are 16 tiles wide with count/16 + 1 rows, e.g. 40 tiles give 128 by 24.
			if (this.tileIndexCount < 17) {
				sheetWidth = this.tileIndexCount * 8;
				sheetHeight = 8;
			} else {
				sheetWidth = 128;
				sheetHeight = (this.tileIndexCount / 16 + 1) * 8;
			}

			this.tileSheet = Image.createImage(sheetWidth, sheetHeight);
			this.bytesPerRow = (this.bitsPerIndex == 4) ? 2 : 4;
			int[][] pixels = new int[this.tileHeight][this.tileWidth];
			int[] rowBytes = new int[this.bytesPerRow];
			Graphics sheetGraphics = this.tileSheet.getGraphics();

			for (int tile = 0; tile < this.tileIndexCount; tile++) {
				// Tile n sits at sheet column n & 15 and row n >> 4, e.g. tile 37 at pixel (40,
				// 16).
				int offset = tile << ((this.bitsPerIndex == 4) ? 4 : 5);
				int sheetX = (tile & 15) << 3;
				int sheetY = tile >> 4 << 3;

				for (int row = 0; row < this.tileHeight; row++) {
					// Each tile row is read as 4 bytes and split into 8 four-bit palette entry
					// numbers.
					for (int col = 0; col < 4; col++) {
						rowBytes[col] = pixelData[offset + col] & 255;
					}

					offset += 4;

					// each byte holds two 4-bit pixels, high nibble first
					for (int col = 0; col < 2; col++) {
						pixels[row][col] = rowBytes[0] >> 4 - col * 4 & 15;
						pixels[row][2 + col] = rowBytes[1] >> 4 - col * 4 & 15;
						pixels[row][4 + col] = rowBytes[2] >> 4 - col * 4 & 15;
						pixels[row][6 + col] = rowBytes[3] >> 4 - col * 4 & 15;
					}
				}

				// Palette chosen per tile from the bytes read after the pixel data.
				int palette = paletteIndices[tile] & 255;

				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						short color = palettes[palette][pixels[y][x]];
						// Each 4-bit channel is scaled by 16, e.g. colour 0x0F84 gives red 240,
						// green 128 and blue 64.
						int blue = (color & 15) << 4;
						int redGreen = color >> 4;
						sheetGraphics.setColor((redGreen >> 4 & 15) << 4, (redGreen & 15) << 4, blue);
						sheetGraphics.fillRect(x + sheetX, y + sheetY, 1, 1);
					}
				}
			}

			pixels = null;
			rowBytes = null;
			sheetGraphics = null;
			System.gc();
		} catch (Exception e) {
		}

		// These run even after a failed load, so scrollScale and the pixel sizes are always set.
		this.scrollScale = 200;
		this.bytesPerRow = (this.bitsPerIndex == 4) ? 2 : 4;
		this.mapPixelWidth = this.mapWidth * this.tileWidth;
		this.mapPixelHeight = this.mapHeight * this.tileHeight;
		System.gc();
	}

	/**
	 * Each terrain cell, 16 per row over 10 rows, becomes a 2-by-2 block in a map whose rows are
	 * 32 apart, starting at map row 1 so row 0 stays tile 0. The upper pair uses tiles 2t and 2t+1
	 * for terrain value t; the lower pair normally uses the same numbers plus half of
	 * tileIndexCount.
	 */
	public void buildTileMap() {
		// generate the tile map (the layout of tiles on the screen) from the terrain in BombCanvas.terrain
		for (int y = 0; y < 726; y++) {
			this.tileMap[y] = 0;
		}

		for (int terrainPos = 0; terrainPos < 10; terrainPos++) {
			for (int cellX = 0; cellX < 16; cellX++) {
				int below = cellX + terrainPos * 16;
				int terrainTile = BombCanvas.terrain[below] & 255;
				below += 16;
				// tile ID
				int tileId = terrainTile * 2;
				// upper half of the block
				int blockTop = cellX * 2 + (terrainPos * 2 + 1) * 32;
				this.tileMap[blockTop] = (short) tileId;
				this.tileMap[blockTop + 1] = (short) (tileId + 1);

				// lower half of the block, with joining tiles where ground continues below
				int blockBottom = blockTop + 32;
				// When this cell and the one below both exceed 46, the lower pair is a joining
				// piece picked by both values: 102 to 113 for 47 and 48 on top, and the same range
				// plus half of tileIndexCount for 49 and 50. Top values above 50 match no case and
				// keep 0 from the clearing loop; the last terrain row always takes the plain
				// branch.
				if (terrainPos < 9 && terrainTile > 46 && (BombCanvas.terrain[below] & 255) > 46) {
					if (terrainTile == 47 && BombCanvas.terrain[below] == 47) {
						this.tileMap[blockBottom] = 102;
						this.tileMap[blockBottom + 1] = 103;
					}
					if (terrainTile == 48 && BombCanvas.terrain[below] == 48) {
						this.tileMap[blockBottom] = 104;
						this.tileMap[blockBottom + 1] = 105;
					}
					if (terrainTile == 47 && BombCanvas.terrain[below] == 48) {
						this.tileMap[blockBottom] = 106;
						this.tileMap[blockBottom + 1] = 107;
					}
					if (terrainTile == 48 && BombCanvas.terrain[below] == 47) {
						this.tileMap[blockBottom] = 108;
						this.tileMap[blockBottom + 1] = 109;
					}

					if (terrainTile == 47 && BombCanvas.terrain[below] > 48) {
						this.tileMap[blockBottom] = 110;
						this.tileMap[blockBottom + 1] = 111;
					}
					if (terrainTile == 48 && BombCanvas.terrain[below] > 48) {
						this.tileMap[blockBottom] = 112;
						this.tileMap[blockBottom + 1] = 113;
					}

					if (terrainTile == 49 && BombCanvas.terrain[below] > 48) {
						this.tileMap[blockBottom] = (short) (102 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (103 + this.tileIndexCount / 2);
					}
					if (terrainTile == 50 && BombCanvas.terrain[below] > 48) {
						this.tileMap[blockBottom] = (short) (104 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (105 + this.tileIndexCount / 2);
					}
					if (terrainTile == 49 && BombCanvas.terrain[below] == 48) {
						this.tileMap[blockBottom] = (short) (106 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (107 + this.tileIndexCount / 2);
					}
					if (terrainTile == 50 && BombCanvas.terrain[below] == 48) {
						this.tileMap[blockBottom] = (short) (108 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (109 + this.tileIndexCount / 2);
					}
					if (terrainTile == 49 && BombCanvas.terrain[below] == 47) {
						this.tileMap[blockBottom] = (short) (110 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (111 + this.tileIndexCount / 2);
					}
					if (terrainTile == 50 && BombCanvas.terrain[below] == 47) {
						this.tileMap[blockBottom] = (short) (112 + this.tileIndexCount / 2);
						this.tileMap[blockBottom + 1] = (short) (113 + this.tileIndexCount / 2);
					}
				} else {
					this.tileMap[blockBottom] = (short) (tileId + this.tileIndexCount / 2);
					this.tileMap[blockBottom + 1] = (short) (tileId + 1 + this.tileIndexCount / 2);
				}
			}
		}
	}

	/**
	 * Resets all scroll progress, then paints map rows cellY to cellY+21 and columns cellX to
	 * cellX+23 into buffer tile (column, row), skipping cells at map row 21 or beyond, or column
	 * 32 or beyond.
	 */
	public void setView(int cellX, int cellY) {
		// place the view at the given map cell and redraw the whole back buffer
		this.edgeRow = 159;
		this.cellOffsetX = 0;
		this.band1Y = -8;
		this.band2Y = -8;
		this.leftX = -8;
		this.rightX = -8;
		this.topTilesDrawn = 0;
		this.bottomTilesDrawn = 0;
		this.verticalScroll = 0;
		this.cellX = cellX;
		this.cellY = cellY;
		this.leftTilesDrawn = 0;
		this.rightTilesDrawn = 0;
		this.horizontalScroll = 0;

		for (int row = 0; row < 22; row++) {
			if (cellY + row < 21) {
				this.cellOffsetY = (byte) row;

				for (int column = 0; column < 24; column++) {
					if (cellX + column < 32) {
						this.destX = column;
						this.destY = row;
						this.cellOffsetX = (byte) column;
						this.drawTile();
					}
				}
			}
		}
		// The view now starts at buffer tile (0, 0), leaving column 24 and row 22 as the spare
		// edge slots.
		this.edgeRow = 22;
		this.edgeColumn = 24;
		this.originColumn = 0;
		this.originRow = 0;
		// Several of these fields are assigned again below, and only the later values stay in
		// effect.
		this.band1SourceY = 0;
		this.band1Height = 176;
		this.band2Height = 0;
		this.band2SourceY = this.scrollScale * this.tileHeight * 23;
		this.leftSourceX = 0;
		this.leftWidth = 200;
		this.rightWidth = 0;
		this.rightSourceX = this.tileHeight * 25;
		this.pixelX = this.cellX * 8;
		this.pixelY = this.cellY * 8;
		// Final state: band 1 is one row at y 175, band 2 shows 183 rows from source row
		// scrollScale / scrollScale = 1, and the strips place buffer column 0 at x 191 and columns
		// 1 onward from x -8; pixelX and pixelY end one past cellX*8 and cellY*8.
		this.band1Y = 175;
		this.band1Height = 1;
		this.band2Height = 183;
		this.band2SourceY = this.scrollScale;
		this.pixelY++;
		this.leftX = 191;
		this.leftWidth = 1;
		this.rightWidth = 199;
		this.rightSourceX = 1;
		this.pixelX++;
	}

	/**
	 * Looks up the tile number using mapWidth as row stride, matching buildTileMap's 32-wide
	 * layout when mapWidth is 32. destX and destY arrive in tiles and are shifted to pixels in
	 * place, so each caller sets them afresh before every call. The whole sheet is drawn under an
	 * 8-by-8 clip, offset so only the wanted tile lands in the cell, e.g. tile 37 into tile (2, 3)
	 * clips at (16, 24) and draws the sheet at (-24, 8).
	 */
	public void drawTile() {
		// draw the map cell at (cellX + cellOffsetX, cellY + cellOffsetY)
		// into the back buffer at tile position destX-destY
		int index = (this.cellOffsetY + this.cellY) * this.mapWidth + (this.cellOffsetX + this.cellX);
		short tile = this.tileMap[index];
		this.tileOffsetX = (tile & 15) << 3;
		this.tileOffsetY = tile >> 4 << 3;
		this.destX <<= 3;
		this.destY <<= 3;
		// put clip on top of calculated coords
		this.bufferGraphics.setClip(this.destX, this.destY, 8, 8);
		// draw on top of clip
		this.bufferGraphics.drawImage(this.tileSheet, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
	}

	/**
	 * BombCanvas.cursorX always moves one step in the opposite direction to pixelX.
	 */
	public void scrollLeft() {
		// scroll the view fractionally to the left (1/8th of a tile)
		// and load any tiles that might be necessary

		// check to see if the view has scrolled as far as it can go
		if (this.pixelX == -6) {
			return;
		}

		BombCanvas.cursorX++;

		// While the sub-tile offset is 0 or negative, the column left of the view (cellOffsetX -1)
		// is painted into edgeColumn: the first call paints rows 0 to 2 and each later call three
		// more, with buffer rows wrapped mod 23 from originRow. Eight steps at three tiles allow
		// 24 draws, so the 23 rows can finish before a whole tile has scrolled.
		if (this.cellX > 0 && this.horizontalScroll < 1 && this.leftTilesDrawn < 23) {
			this.cellOffsetX = -1;
			if (this.leftTilesDrawn > 2) {
				// In this branch rows are painted only while mapRow stays below 20.
				this.mapRow = this.cellY + this.leftTilesDrawn - 1;
				if (this.mapRow < 20) {
					this.wrappedPos = this.leftTilesDrawn + this.originRow;
					if (this.wrappedPos > 22) {
						this.wrappedPos -= 23;
					}

					this.destX = this.edgeColumn;
					this.destY = this.wrappedPos;
					this.cellOffsetY = (byte) this.leftTilesDrawn;
					this.drawTile();
					this.leftTilesDrawn++;
					this.mapRow++;
					if (this.leftTilesDrawn < 23 && this.mapRow < 20) {
						this.wrappedPos++;
						if (this.wrappedPos > 22) {
							this.wrappedPos -= 23;
						}

						this.destX = this.edgeColumn;
						this.destY = this.wrappedPos;
						this.cellOffsetY++;
						this.drawTile();
						this.leftTilesDrawn++;
						this.mapRow++;
					}

					if (this.leftTilesDrawn < 23 && this.mapRow < 20) {
						this.wrappedPos++;
						if (this.wrappedPos > 22) {
							this.wrappedPos -= 23;
						}

						this.destX = this.edgeColumn;
						this.destY = this.wrappedPos;
						this.cellOffsetY++;
						this.drawTile();
						this.leftTilesDrawn++;
						this.mapRow++;
					}
				}
			} else {
				this.cellOffsetY = 0;
				this.wrappedPos = this.originRow;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.drawTile();
				this.leftTilesDrawn++;
				this.wrappedPos++;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.cellOffsetY++;
				this.drawTile();
				this.leftTilesDrawn++;
				this.wrappedPos++;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.cellOffsetY++;
				this.drawTile();
				this.leftTilesDrawn++;
			}
		}
		this.pixelX--;
		this.horizontalScroll--;
		// Scrolling back to a tile boundary drops partial edge progress, so that edge is repainted
		// from its start next time.
		if (this.horizontalScroll == 0) {
			this.leftTilesDrawn = 0;
			this.rightTilesDrawn = 0;
		}

		// After eight steps a full tile has passed: cellX drops and both column indices step back
		// with wrap, e.g. setView's edgeColumn 24 and originColumn 0 become 23 and 24, so the
		// column just painted becomes the view's first.
		if (this.horizontalScroll < -7) {
			this.cellX--;
			this.leftTilesDrawn = 0;
			this.rightTilesDrawn = 0;
			this.horizontalScroll = 0;
			this.edgeColumn--;
			if (this.edgeColumn < 0) {
				this.edgeColumn = 24;
			}

			this.originColumn--;
			if (this.originColumn < 0) {
				this.originColumn = 24;
			}

			// While a vertical tile is also part way in, the single cell above or below the new
			// first column is painted into the edge row.
			if (this.verticalScroll != 0) {
				if (this.verticalScroll < 0) {
					this.bottomTilesDrawn = 0;
					if (this.cellY > 1) {
						this.destX = this.originColumn;
						this.destY = this.edgeRow;
						this.cellOffsetX = 0;
						this.cellOffsetY = -1;
						this.topTilesDrawn++;
						this.drawTile();
					}
				} else {
					this.topTilesDrawn = 0;
					if (this.cellY + 22 < 21) {
						this.destX = this.originColumn;
						this.destY = this.edgeRow;
						this.cellOffsetX = 0;
						this.cellOffsetY = 22;
						this.bottomTilesDrawn++;
						this.drawTile();
					}
				}
			}
		}

		// Moves the wrap seam one pixel. From setView's leftX 191, leftWidth 1, rightWidth 199 and
		// rightSourceX 1, one step gives rightSourceX 0, which resets to leftX -8, leftWidth 200,
		// rightWidth 0 and rightSourceX 200 for 8-pixel tiles.
		this.leftX++;
		this.leftWidth--;
		this.rightWidth++;
		this.rightSourceX--;
		if (this.rightSourceX <= 0) {
			this.leftX = -8;
			this.leftWidth = 200;
			this.rightWidth = 0;
			this.rightSourceX = this.tileHeight * 25;
		}
	}

	public void scrollRight() {
		// scroll the view fractionally to the right (1/8th of a tile)
		// and load any tiles that might be necessary

		// check to see if the view has scrolled as far as it can go
		if (this.pixelX == 72) {
			return;
		}
		BombCanvas.cursorX--;

		// Mirrors scrollLeft: while the offset is 0 or positive, the column right of the view
		// (cellOffsetX 24) is painted three tiles per call into the same spare column edgeColumn.
		if (this.cellX < 9 && this.horizontalScroll > -1 && this.rightTilesDrawn < 23) {
			this.cellOffsetX = 24;
			if (this.rightTilesDrawn > 2) {
				this.mapRow = this.cellY + this.rightTilesDrawn - 1;
				if (this.mapRow < 20) {
					this.wrappedPos = this.rightTilesDrawn + this.originRow;
					if (this.wrappedPos > 22) {
						this.wrappedPos -= 23;
					}

					this.destX = this.edgeColumn;
					this.destY = this.wrappedPos;
					this.cellOffsetY = (byte) this.rightTilesDrawn;
					this.drawTile();
					this.rightTilesDrawn++;
					this.mapRow++;
					if (this.rightTilesDrawn < 23 && this.mapRow < 20) {
						this.cellOffsetY++;
						this.wrappedPos++;
						if (this.wrappedPos > 22) {
							this.wrappedPos -= 23;
						}

						this.destX = this.edgeColumn;
						this.destY = this.wrappedPos;
						this.drawTile();
						this.rightTilesDrawn++;
						this.mapRow++;
					}

					if (this.rightTilesDrawn < 23 && this.mapRow < 20) {
						this.cellOffsetY++;
						this.wrappedPos++;
						if (this.wrappedPos > 22) {
							this.wrappedPos -= 23;
						}

						this.destX = this.edgeColumn;
						this.destY = this.wrappedPos;
						this.drawTile();
						this.rightTilesDrawn++;
						this.mapRow++;
					}
				}
			} else {
				this.cellOffsetY = 0;
				this.wrappedPos = this.originRow;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.drawTile();
				this.rightTilesDrawn++;
				this.cellOffsetY++;
				this.wrappedPos++;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.drawTile();
				this.rightTilesDrawn++;
				this.wrappedPos++;
				if (this.wrappedPos > 22) {
					this.wrappedPos -= 23;
				}

				this.destX = this.edgeColumn;
				this.destY = this.wrappedPos;
				this.cellOffsetY++;
				this.drawTile();
				this.rightTilesDrawn++;
			}
		}
		this.pixelX++;
		this.horizontalScroll++;
		if (this.horizontalScroll == 0) {
			this.leftTilesDrawn = 0;
			this.rightTilesDrawn = 0;
		}

		// Before the view moves on, the pending corner cell is painted in the edge row at the
		// buffer column topTilesDrawn or bottomTilesDrawn (capped at 24) past originColumn,
		// wrapped mod 25.
		if (this.horizontalScroll > 7) {
			if (this.verticalScroll != 0) {
				if (this.verticalScroll < 0) {
					this.bottomTilesDrawn = 0;
					if (this.cellY > 1) {
						if (this.topTilesDrawn < 24) {
							this.wrappedPos = this.topTilesDrawn + this.originColumn;
							this.cellOffsetX = (byte) this.topTilesDrawn;
						} else {
							this.wrappedPos = 24 + this.originColumn;
							this.cellOffsetX = 24;
						}

						if (this.wrappedPos > 24) {
							this.wrappedPos -= 25;
						}

						this.destY = this.edgeRow;
						this.destX = this.wrappedPos;
						this.cellOffsetY = -1;
						this.drawTile();
					}
				} else {
					this.topTilesDrawn = 0;
					if (this.cellY + 22 < 21) {
						if (this.bottomTilesDrawn < 24) {
							this.wrappedPos = this.bottomTilesDrawn + this.originColumn;
							this.cellOffsetX = (byte) this.bottomTilesDrawn;
						} else {
							this.wrappedPos = 24 + this.originColumn;
							this.cellOffsetX = 24;
						}

						if (this.wrappedPos > 24) {
							this.wrappedPos -= 25;
						}

						this.destY = this.edgeRow;
						this.destX = this.wrappedPos;
						this.cellOffsetY = 22;
						this.drawTile();
					}
				}
			}
			// Both column indices advance with wrap, e.g. edgeColumn 24 and originColumn 0 become
			// 0 and 1.
			this.cellX++;
			this.leftTilesDrawn = 0;
			this.rightTilesDrawn = 0;
			this.horizontalScroll = 0;
			this.edgeColumn++;
			if (this.edgeColumn > 24) {
				this.edgeColumn = 0;
			}
			this.originColumn++;
			if (this.originColumn > 24) {
				this.originColumn = 0;
			}
		}

		// The seam moves the other way; once rightSourceX reaches 200 for 8-pixel tiles it resets
		// so the left strip is empty and the right strip covers all 200 columns from source x 0.
		this.leftX--;
		this.leftWidth++;
		this.rightWidth--;
		this.rightSourceX++;
		if (this.rightSourceX >= this.tileHeight * 25) {
			this.leftX = 192;
			this.leftWidth = 0;
			this.rightWidth = 200;
			this.rightSourceX = 0;
		}
	}

	public void scrollUp() {
		// scroll the view fractionally upwards (1/8th of a tile)
		// and load any tiles that might be necessary

		// check to see if the view has scrolled as far as it can go
		if (this.pixelY == 0) {
			return;
		}
		BombCanvas.cursorY++;
		// Paints the row above the view (cellOffsetY -1) into edgeRow, three tiles per call with
		// columns wrapped mod 25 from originColumn; eight steps at three tiles cover the view's 24
		// columns exactly.
		if (this.cellY > 1 && this.verticalScroll < 1 && this.topTilesDrawn < 24) {
			this.cellOffsetY = -1;
			if (this.topTilesDrawn > 2) {
				this.wrappedPos = this.originColumn + this.topTilesDrawn;
				if (this.wrappedPos > 24) {
					this.wrappedPos -= 25;
				}

				this.destY = this.edgeRow;
				this.destX = this.wrappedPos;
				this.cellOffsetX = (byte) this.topTilesDrawn;
				this.drawTile();
				this.topTilesDrawn++;
				if (this.topTilesDrawn < 24) {
					this.wrappedPos++;
					if (this.wrappedPos > 24) {
						this.wrappedPos -= 25;
					}

					this.destY = this.edgeRow;
					this.destX = this.wrappedPos;
					this.cellOffsetX++;
					this.drawTile();
					this.topTilesDrawn++;
				}

				if (this.topTilesDrawn < 24) {
					this.wrappedPos++;
					if (this.wrappedPos > 24) {
						this.wrappedPos -= 25;
					}

					this.destY = this.edgeRow;
					this.destX = this.wrappedPos;
					this.cellOffsetX++;
					this.drawTile();
					this.topTilesDrawn++;
				}

			} else {
				this.cellOffsetX = 0;
				this.wrappedPos = this.originColumn;
				if (this.wrappedPos > 24) {
					this.wrappedPos -= 25;
				}

				this.destY = this.edgeRow;
				this.destX = this.wrappedPos;
				this.drawTile();
				this.topTilesDrawn++;
				this.wrappedPos++;
				if (this.wrappedPos > 24) {
					this.wrappedPos -= 25;
				}

				this.destY = this.edgeRow;
				this.destX = this.wrappedPos;
				this.cellOffsetX++;
				this.drawTile();
				this.topTilesDrawn++;
				this.wrappedPos++;
				if (this.wrappedPos > 24) {
					this.wrappedPos -= 25;
				}

				this.destY = this.edgeRow;
				this.destX = this.wrappedPos;
				this.cellOffsetX++;
				this.drawTile();
				this.topTilesDrawn++;
			}
		}
		this.pixelY--;
		this.verticalScroll--;
		if (this.verticalScroll == 0) {
			this.topTilesDrawn = 0;
			this.bottomTilesDrawn = 0;
		}

		// After eight steps up, cellY drops and both row indices step back with wrap 0 to 22, so
		// the row just painted becomes the view's top.
		if (this.verticalScroll < -7) {
			this.cellY--;
			this.topTilesDrawn = 0;
			this.bottomTilesDrawn = 0;
			this.verticalScroll = 0;
			this.edgeRow--;
			if (this.edgeRow < 0) {
				this.edgeRow = 22;
			}

			this.originRow--;
			if (this.originRow < 0) {
				this.originRow = 22;
			}

			// If a horizontal tile is part way in, the one cell of the incoming side column at the
			// new top row is painted.
			if (this.horizontalScroll != 0) {
				if (this.horizontalScroll < 0) {
					this.rightTilesDrawn = 0;
					if (this.cellX > 0) {
						this.destY = this.originRow;
						this.destX = this.edgeColumn;
						this.cellOffsetY = 0;
						this.cellOffsetX = -1;
						this.leftTilesDrawn++;
						this.drawTile();
					}
				} else {
					this.leftTilesDrawn = 0;
					if (this.cellX + 24 < 32) {
						this.destY = this.originRow;
						this.destX = this.edgeColumn;
						this.cellOffsetY = 0;
						this.cellOffsetX = 24;
						this.rightTilesDrawn++;
						this.drawTile();
					}
				}
			}
		}

		// band2SourceY falls by one source row per step; at 0 the bands reset to band 1 covering
		// 184 rows from y -8 and band 2 empty, with band2SourceY back at row 184. From setView's
		// value 200, the first step already triggers the reset.
		this.band1Y++;
		this.band1Height--;
		this.band2Height++;
		this.band2SourceY -= this.scrollScale;
		if (this.band2SourceY <= 0) {
			this.band1Y = -8;
			this.band1Height = 184;
			this.band2Height = 0;
			this.band2SourceY = this.scrollScale * this.tileHeight * 23;
		}
	}

	public void scrollDown() {
	}

	/**
	 * Each call toggles waveParity and advances entries 0 to 52: offsets strictly inside -10 to 10
	 * step every call, others only when waveParity is 0, and those flip their step once past 15 or
	 * -15. Strip i covers rows 4i to 4i+3, clipped from x waveTemp with the image drawn at that
	 * same x, so each strip appears shifted sideways by its offset.
	 */
	public void drawWaves(Graphics graphics) {
		// draw the wave image in 4 pixel strips, each shifted sideways by its own offset
		this.stripY = 0;
		this.waveParity++;
		if (this.waveParity > 1) {
			this.waveParity = 0;
		}

		for (int i = 0; i < 53; i++) {
			this.waveTemp = this.waveOffsets[i];
			if (this.waveTemp < 10 && this.waveTemp > -10) {
				this.waveTemp += this.waveSteps[i];
				this.waveOffsets[i] = this.waveTemp;
			} else if (this.waveParity == 0) {
				this.waveTemp += this.waveSteps[i];
				this.waveOffsets[i] = this.waveTemp;
				if (this.waveTemp > 15 || this.waveTemp < -15) {
					this.waveSteps[i] *= -1;
				}
			}

			graphics.setClip(this.waveTemp, this.stripY, this.screenWidth, 4);
			graphics.drawImage(this.waveImage, this.waveTemp, 0, 0);
			this.stripY += 4;
		}
	}

	/**
	 * Each of up to four copies clips a screen rectangle (strip x and width, band y and height)
	 * and draws the whole back buffer offset so the buffer point (source x, source row) lands on
	 * that rectangle's corner. It reuses destX, destY, tileOffsetX and tileOffsetY as scratch and
	 * leaves the last clip set on graphics.
	 */
	public void drawLayers(Graphics graphics) {
		// copy the wrapped back buffer to the screen in up to four pieces, cut off below y 160
		if (this.band1Height > 0) {
			if (this.leftWidth > 0) {
				this.tileOffsetX = this.leftSourceX;
				this.tileOffsetY = this.band1SourceY / this.scrollScale;
				this.destX = this.leftX;
				this.destY = this.band1Y;
				if (this.destY + this.band1Height > 160) {
					// This equals 160 - destY; setView's band 1 at y 175 gives -15 and is skipped.
					int visible = this.band1Height - (this.destY + this.band1Height - 160);
					if (visible > 0) {
						graphics.setClip(this.destX, this.destY, this.leftWidth, visible);
						graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
					}
				} else {
					graphics.setClip(this.destX, this.destY, this.leftWidth, this.band1Height);
					graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
				}
			}

			if (this.rightWidth > 0) {
				this.tileOffsetX = this.rightSourceX;
				this.tileOffsetY = this.band1SourceY / this.scrollScale;
				this.destX = this.rightX;
				this.destY = this.band1Y;
				if (this.destY + this.band1Height > 160) {
					int visible = this.band1Height - (this.destY + this.band1Height - 160);
					if (visible > 0) {
						graphics.setClip(this.destX, this.destY, this.rightWidth, visible);
						graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
					}
				} else {
					graphics.setClip(this.destX, this.destY, this.rightWidth, this.band1Height);
					graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
				}
			}
		}

		if (this.band2Height > 0) {
			if (this.leftWidth > 0) {
				this.tileOffsetX = this.leftSourceX;
				this.tileOffsetY = this.band2SourceY / this.scrollScale;
				this.destX = this.leftX;
				this.destY = this.band2Y;
				if (this.destY + this.band2Height > 160) {
					int visible = this.band2Height - (this.destY + this.band2Height - 160);
					if (visible > 0) {
						graphics.setClip(this.destX, this.destY, this.leftWidth, visible);
						graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
					}
				} else {
					graphics.setClip(this.destX, this.destY, this.leftWidth, this.band2Height);
					graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
				}
			}

			if (this.rightWidth > 0) {
				this.tileOffsetX = this.rightSourceX;
				this.tileOffsetY = this.band2SourceY / this.scrollScale;
				this.destX = this.rightX;
				this.destY = this.band2Y;
				if (this.destY + this.band2Height > 160) {
					int visible = this.band2Height - (this.destY + this.band2Height - 160);
					if (visible > 0) {
						graphics.setClip(this.destX, this.destY, this.rightWidth, visible);
						graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
					}
				} else {
					graphics.setClip(this.destX, this.destY, this.rightWidth, this.band2Height);
					graphics.drawImage(this.backBuffer, this.destX - this.tileOffsetX, this.destY - this.tileOffsetY, 0);
				}
			}
		}
	}
}
