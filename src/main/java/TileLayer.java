/*
 * Draws a grid map whose bytes name cells of one tile image, counting from 1 with 0 left empty.
 * paint reads the Graphics clip, skips whole rows and columns outside it, and passes the visible
 * block to drawTiles. drawTiles clips to each non-empty cell and draws the whole tile image
 * shifted so that cell lands in place. paint then puts the caller's clip back. init works out each
 * tile's pixel position in the image into tileXs and tileYs, so drawing needs no division.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The TileLayer class handles a layer of blocks of
 * tiles. The blocks are "stamped" together to form
 * a larger map.
 *
 */
public class TileLayer {
  int originX;
  int originY;
  int tileWidth;
  int tileHeight;
  int tileCount = 3;
  int startIndex = 0;
  int strideY;
  int strideX;
  int columnCount;
  int rowCount;
  int columns;
  int rows;
  byte[] tiles;
  boolean indexed = false;
  int[] indexTable = null;
  int clipLeft;
  int clipTop;
  int clipRight;
  int clipBottom;
  int[] tileXs;
  int[] tileYs;
  boolean visible = true;
  public Image tileImage;

  public void init(int columns, int rows, Image tileImage, int tw, int th, byte[] tiles) {
    this.tileImage = tileImage;
    this.tileWidth = tw;
    this.tileHeight = th;
    // Example: a 64x32 image with 16x16 tiles gives 4 columns and 2 rows, so there are 8 tiles and
    // tile 5 sits at (16, 16).
    this.columnCount = tileImage.getWidth() / tw;
    this.rowCount = tileImage.getHeight() / th;
    int tileN = this.columnCount * this.rowCount;
    this.tileXs = new int[tileN];
    this.tileYs = new int[tileN];
    for (int i = 0; i < tileN; i++) {
      int tileY = i / this.columnCount;
      int tileX = i - (tileY * this.columnCount);
      this.tileXs[i] = tileX * tw;
      this.tileYs[i] = tileY * th;
    }
    this.columns = columns;
    this.rows = rows;
    if (tiles == null) {
      // Without a supplied array every cell starts at 0, which drawTiles treats as empty.
      tiles = new byte[rows * this.columns];
    }
    this.tiles = tiles;
    this.strideY = th * rows;
    this.strideX = tw * columns;
  }

  public void setTile(int col, int row, int id) {
    this.tiles[row * this.columns + col] = (byte) id;
  }

  public int getPixelWidth() {
    return (this.tileWidth * this.columns);
  }

  public int getPixelHeight() {
    return (this.tileHeight * this.rows);
  }

  void drawTiles(Graphics g, int originX, int originY, int startX, int startY, int tilesX, int tilesY) {
    int tile = startY * this.columns + startX;
    int x = originX;
    for (int y = 0; y < tilesY; y++) {
      int tileX = x;
      int clipY = originY;
      if (clipY < this.clipTop) {
        clipY = this.clipTop;
      } else
      if (clipY > this.clipBottom) {
        clipY = this.clipBottom;
      }
      int clipYR = originY + this.tileHeight;
      if (clipYR < this.clipTop) {
        clipYR = this.clipTop;
      } else
      if (clipYR > this.clipBottom) {
        clipYR = this.clipBottom;
      }
      int clipH = clipYR - clipY;
      for (int tx = 0; tx < tilesX; tx++) {
        int indexTile;
        // Unindexed bytes are read unsigned minus 1, so 1 to 255 name tiles 0 to 254. Indexed
        // negative bytes look up indexTable by their magnitude: -3 uses indexTable[3] - 1.
        if (!indexed) {
          indexTile = (this.tiles[tile] & 255) - 1;
        } else {
          if (this.tiles[tile] < 0) {
            indexTile = this.indexTable[ -this.tiles[tile]] - 1;
          } else {
            indexTile = this.tiles[tile] - 1;
          }
        }
        if (indexTile != -1) {
          // Clamps the tile rectangle to the saved clip; a tile outside it gets zero width or
          // height.
          int clipX = tileX;
          if (clipX < this.clipLeft) {
            clipX = this.clipLeft;
          } else
          if (clipX > this.clipRight) {
            clipX = this.clipRight;
          }
          int clipXR = tileX + this.tileWidth;
          if (clipXR < this.clipLeft) {
            clipXR = this.clipLeft;
          } else
          if (clipXR > this.clipRight) {
            clipXR = this.clipRight;
          }
          int clipW = clipXR - clipX;
          g.setClip(clipX, clipY, clipW, clipH);
          g.drawImage(this.tileImage, tileX - this.tileXs[indexTile], originY - this.tileYs[indexTile], Graphics.TOP | Graphics.LEFT);
        }
        tileX += this.tileWidth;
        tile++;
      }
      // Moves past the columns not drawn, to the first visible cell of the next row.
      tile += this.columns - tilesX;
      originY += this.tileHeight;
    }
  }

  public void paint(Graphics g, int dx, int dy) {
    this.clipLeft = g.getClipX();
    this.clipTop = g.getClipY();
    this.clipRight = this.clipLeft + g.getClipWidth();
    this.clipBottom = this.clipTop + g.getClipHeight();
    int clipX = dx + this.originX;
    int clipY = dy + this.originY;
    int startX = 0;
    int startY = 0;

    // Skips whole tiles left of the clip. Example: clipLeft 0, layer at -50, tileWidth 16 gives
    // skipX 3, so drawing starts at column 3 at x = -2. When the layer starts inside the clip,
    // skipX is 0 or less and is ignored.
    int skipX = (this.clipLeft - clipX) / this.tileWidth;
    if (skipX > 0) {
      clipX += skipX * this.tileWidth;
      startX += skipX;
    }

    int skipY = (this.clipTop - clipY) / this.tileHeight;
    if (skipY > 0) {
      clipY += skipY * this.tileHeight;
      startY += skipY;
    }

    // The +1 covers a partly visible tile at the right edge, and the count is capped at the map's
    // remaining columns.
    int tilesX = (this.clipRight-clipX)/this.tileWidth+1;
    if (startX + tilesX > this.columns) {
      tilesX = this.columns - startX;
    }

    int tilesY = (this.clipBottom-clipY)/this.tileHeight+1;
    if (startY + tilesY > this.rows) {
      tilesY = this.rows - startY;
    }

    this.drawTiles(g, clipX, clipY, startX, startY, tilesX, tilesY);

    g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
  }

  public TileLayer(int columns, int rows, Image tileImage, int tw, int th) {
    this.init(columns, rows, tileImage, tw, th, null);
  }

}
