package com.torteno.core.screen;

import com.noblemaster.lib.base.log.Log;
import com.noblemaster.lib.math.calculate.FastMath;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Bird;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GLES20Buffer;
import com.torteno.core.render.VectorRND;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Batches map overlays, outline shapes and sprites into vertex data. useFloat selects the float or
 * the short vertex layout.
 */
public final class GameScreen extends Screen {

  // rendering stuff
  private int cropMinX, cropMinY, cropMaxX, cropMaxY;
  private short[] dynamicVertexArray;
  private int dynamicVertexArrayLength;
  private int dynamicVertexArrayIndex;
  
  private GLES20Buffer exploreVertexBuffer;
  private GLES20Buffer fogOfWarVertexBuffer;
  private VectorRND via;
  private Vector translation;
  private Director director;
  private boolean useFloat;  // use float vertex data instead of short

  /**
   * Queues one bird sprite, choosing the wing frame from the distance flown and the flips from the
   * flight angle.
   */
  private final void addBird(Bird bird) {
    Vector coordinate = bird.getCoordinate();
    float isoX = IsoUtil.getIsoX(coordinate.getX(), coordinate.getY(), 128);
    float isoY = IsoUtil.getIsoY(coordinate.getX(), coordinate.getY(), 64);

    // Frames cycle every 0.3 distance units. A distance of 1.3 gives 52, so frame 4 and u = 1600.
    int wingPosition = ((int)(bird.getDistance()*40f)) % 12;
    // quadrant of the flight angle, shifted by a quarter pi
    int dirAngle = (int)(4f*(bird.getAngle() + 0.7853982f)/6.2831855f);
    // The angle is taken in radians: 0 gives case 0, pi/2 case 1, pi case 2 and 3pi/2 case 3.
    // Results outside 0..3 are logged and the sprite is drawn unflipped.
    boolean hFlip = false;
    boolean vFlip = false;
    switch (dirAngle) {
    
    case 0:
      hFlip = true;
      vFlip = true;
      break;
    case 1:
      hFlip = false;
      vFlip = true;
      break;
    case 2:
      hFlip = false;
      vFlip = false;
      break;
    case 3:
      hFlip = true;
      vFlip = false;
      break;
    default: Log.out("Illegal bird direction: " + dirAngle);
    }
    
    switch (bird.getType()) {
    
    case SPARROWS:
      // The 48x80 frame is drawn 24 left and 32 above the iso point. vFlip picks the row 80 pixels
      // lower, v 1808 for sparrows.
      addTexItem(FastMath.round(isoX) - 24, FastMath.round(isoY) - 32, 1408 + wingPosition*48, 1728 + (vFlip ? 0+80 : 0), 48, 80, hFlip, false);
      break;
    case SEAGULLS:
      addTexItem(FastMath.round(isoX) - 24, FastMath.round(isoY) - 32, 1408 + wingPosition*48, 1888 + (vFlip ? 0+80 : 0), 48, 80, hFlip, false);
      break;
    default: Log.out("Bird cannot be rendered: " + bird.getType());
    }
  }
  
  private final void addText(Location location, String text, int color) {
    // x/y tuning just so...
    int isoX = FastMath.round(IsoUtil.getIsoX(location.getX(), location.getY(), 128) - 25);
    int isoY = FastMath.round(IsoUtil.getIsoY(location.getX(), location.getY(), 64) + 16);
    // Text gets the same translation shift as lines.
    this.via.addText(isoX + this.translation.getX(), isoY + this.translation.getY(), text, 16, color);
  }
  
  private final void addSquare(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), 128);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), 64);

    // The outline is 32x16, centred on the location's iso point.
    int x1 = FastMath.round(isoX - 16);
    int y1 = FastMath.round(isoY - 8);
    int x2 = FastMath.round(isoX + 16);
    int y2 = FastMath.round(isoY + 8);
    
    addLine(x1, y1, x2, y1, color);
    addLine(x2, y1, x2, y2, color);
    addLine(x2, y2, x1, y2, color);
    addLine(x1, y2, x1, y1, color);
  }
  
  private final void addCross(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), 128);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), 64);

    // The diagonals span 50x24 around the iso point.
    int x1 = FastMath.round(isoX - 25);
    int y1 = FastMath.round(isoY - 12);
    int x2 = FastMath.round(isoX + 25);
    int y2 = FastMath.round(isoY + 12);
    
    addLine(x1, y1, x2, y2, color);
    addLine(x1, y2, x2, y1, color);
  }
  
  private final void addTriangle(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), 128);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), 64);
    
    // The base lies 12 below the iso point and the apex 16 above it.
    int x1 = FastMath.round(isoX - 25);
    int y1 = FastMath.round(isoY + 12);
    int x2 = FastMath.round(isoX + 25);
    int y2 = FastMath.round(isoY + 12);
    int x3 = FastMath.round(isoX);
    int y3 = FastMath.round(isoY - 16);

    addLine(x1, y1, x2, y2, color);
    addLine(x2, y2, x3, y3, color);
    addLine(x3, y3, x1, y1, color);
  }
  
  private final void addLine(Location location1, Location location2, int color) {
    // This truncates instead of rounding like the other shapes, so 10.7 gives 10 and -10.7 gives
    // -10.
    int x1 = (int)IsoUtil.getIsoX(location1.getX(), location1.getY(), 128);
    int y1 = (int)IsoUtil.getIsoY(location1.getX(), location1.getY(), 64);
    int x2 = (int)IsoUtil.getIsoX(location2.getX(), location2.getY(), 128);
    int y2 = (int)IsoUtil.getIsoY(location2.getX(), location2.getY(), 64);

    addLine(x1, y1, x2, y2, color);
  }
  
  private final void addLine(int x1, int y1, int x2, int y2, int color) {
    // Both endpoints are shifted by the current translation before going to via.
    this.via.addLine(x1 + this.translation.getX(), y1 + this.translation.getY(), x2 + this.translation.getX(), y2 + this.translation.getY(), color);
  }

  /**
   * Rewrites the explore overlay for cells index to index+size-1, one quad per cell, and uploads
   * only that byte range.
   */
  private final void updateExplore(int index, int size) {
    if (this.useFloat) {
      // render explored
      FloatBuffer data = (FloatBuffer)this.exploreVertexBuffer.getData();
      // The buffer holds only this range and is filled from zero. The limit is size cells times 4
      // vertices times 4 floats, and flip below rewinds it for the upload.
      data.position(0);
      data.limit(size*4*4);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getHeight();
        
        // bit mask of the unexplored corners
        int iso = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        
        // The sixteen masks lie on two rows of eight 128x64 tiles. Mask 5 maps to u 640, v 640,
        // and mask 13 maps to u 640, v 704.
        int u = 128*(iso % 8);
        int v = 640 + 64*(iso >= 8 ? 1 : 0);
        
        if (iso > 0) {
          // The quad starts half a cell left of the node's iso point and spans 128x64 from
          // (centerX, centerY).
          int centerX = (short)IsoUtil.getIsoX(x, y, 128) - cellWidth/2;
          int centerY = (short)IsoUtil.getIsoY(x, y, 64);
          data.put((short)(centerX));
          data.put((short)(centerY));
          // The packed short is split into its low and high byte. Masking after the int promotion
          // keeps both in 0..255 even when the short is negative.
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF00) >>> 8));
          data.put((short)(centerX));
          data.put((short)(centerY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + cellHeight) & 0xFF00) >>> 8));
        } else {
          // tiny quad far off-screen
          int centerX = -30000;
          int centerY = -30000;
          int extra = 16;
          data.put((short)(centerX));
          data.put((short)(centerY - 1));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + 1));
          data.put((short)(centerY - 1));
          data.put((short)(getTexCoordScaledTexture(u + extra, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + 1));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u + extra, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v + extra) & 0xFF00) >>> 8));
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + extra) & 0xFF00) >>> 8));
        }
      }
      data.flip();
      // Each float vertex is four floats (x, y, low texture byte, high texture byte), which is 16
      // bytes, so one cell's quad takes 64 bytes. Cells 10 to 14 upload at byte offset 640 with
      // length 320.
      this.exploreVertexBuffer.update(index*4*4*4, size*4*4*4);
    } else {
      // render explored
      ShortBuffer data = (ShortBuffer)this.exploreVertexBuffer.getData();
      data.position(0);
      data.limit(size*4*3);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getHeight();
        
        // bit mask of the unexplored corners
        int iso = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        
        int u = 128*(iso % 8);
        int v = 640 + 64*(iso >= 8 ? 1 : 0);
        
        if (iso > 0) {
          int centerX = (short)IsoUtil.getIsoX(x, y, 128) - cellWidth/2;
          int centerY = (short)IsoUtil.getIsoY(x, y, 64);
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u + cellWidth, v));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY + cellHeight));
          data.put(getTexCoordScaledTexture(u + cellWidth, v + cellHeight));
          data.put((short)(centerX));
          data.put((short)(centerY + cellHeight));
          data.put(getTexCoordScaledTexture(u, v + cellHeight));
        } else {
          // tiny quad far off-screen
          int centerX = -30000;
          int centerY = -30000;
          int extra = 16;
          data.put((short)(centerX));
          data.put((short)(centerY - 1));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(centerX + 1));
          data.put((short)(centerY - 1));
          data.put(getTexCoordScaledTexture(u + extra, v));
          data.put((short)(centerX + 1));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u + extra, v + extra));
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u, v + extra));
        }
      }
      data.flip();
      // Each short vertex is three shorts (x, y, packed texture coordinate), which is 6 bytes, so
      // one cell's quad takes 24 bytes. Index 10 starts at byte 240.
      this.exploreVertexBuffer.update(index*4*3*2, size*4*3*2);
    }
  }
  
  /**
   * Rewrites the fog overlay for cells index to index+size-1, one quad per cell, and uploads only
   * that byte range.
   */
  private final void updateFogOfWar(int index, int size) {
    if (this.useFloat) {
      // render fog of war
      FloatBuffer data = (FloatBuffer)this.fogOfWarVertexBuffer.getData();
      data.position(0);
      data.limit(size*4*4);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getHeight();
        
        // bit mask of the invisible corners, none if fully unexplored
        int iso = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        // A cell with all four corners unexplored gets no fog quad. Every other cell takes its
        // mask from the visibility of its four corners.
        if (iso != 0xf) {
          iso = 0;
          iso += (detection.isVisibleNode(x, y) ? 0 : 0x1) +
              (detection.isVisibleNode(x + 1, y) ? 0 : 0x2) +
              (detection.isVisibleNode(x + 1, y + 1) ? 0 : 0x4) +
              (detection.isVisibleNode(x, y + 1) ? 0 : 0x8);
        } else {
          iso = 0;
        }
        
        int u = 128*(iso % 8);
        // Fog tiles use the two rows at v 512 and 576, the explore tiles the rows at 640 and 704.
        int v = 512 + 64*(iso >= 8 ? 1 : 0);
        
        if (iso > 0) {
          int centerX = (short)IsoUtil.getIsoX(x, y, 128) - cellWidth/2;
          int centerY = (short)IsoUtil.getIsoY(x, y, 64);
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF00) >>> 8));
          data.put((short)(centerX));
          data.put((short)(centerY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + cellHeight) & 0xFF00) >>> 8));
        } else {
          // tiny quad far off-screen
          int centerX = -30000;
          int centerY = -30000;
          int extra = 16;
          data.put((short)(centerX));
          data.put((short)(centerY - 1));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + 1));
          data.put((short)(centerY - 1));
          data.put((short)(getTexCoordScaledTexture(u + extra, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v) & 0xFF00) >>> 8));
          data.put((short)(centerX + 1));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u + extra, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v + extra) & 0xFF00) >>> 8));
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put((short)(getTexCoordScaledTexture(u, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + extra) & 0xFF00) >>> 8));
        }
      }
      data.flip();
      this.fogOfWarVertexBuffer.update(index*4*4*4, size*4*4*4);
    } else {
      // render fog of war
      ShortBuffer data = (ShortBuffer)this.fogOfWarVertexBuffer.getData();
      data.position(0);
      data.limit(size*4*3);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getHeight();
        
        // bit mask of the invisible corners, none if fully unexplored
        int iso = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        if (iso != 0xf) {
          iso = 0;
          iso += (detection.isVisibleNode(x, y) ? 0 : 0x1) +
              (detection.isVisibleNode(x + 1, y) ? 0 : 0x2) +
              (detection.isVisibleNode(x + 1, y + 1) ? 0 : 0x4) +
              (detection.isVisibleNode(x, y + 1) ? 0 : 0x8);
        } else {
          iso = 0;
        }
        
        int u = 128*(iso % 8);
        int v = 512 + 64*(iso >= 8 ? 1 : 0);
        
        if (iso > 0) {
          int centerX = (short)IsoUtil.getIsoX(x, y, 128) - cellWidth/2;
          int centerY = (short)IsoUtil.getIsoY(x, y, 64);
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u + cellWidth, v));
          data.put((short)(centerX + cellWidth));
          data.put((short)(centerY + cellHeight));
          data.put(getTexCoordScaledTexture(u + cellWidth, v + cellHeight));
          data.put((short)(centerX));
          data.put((short)(centerY + cellHeight));
          data.put(getTexCoordScaledTexture(u, v + cellHeight));
        } else {
          // tiny quad far off-screen
          int centerX = -30000;
          int centerY = -30000;
          int extra = 16;
          data.put((short)(centerX));
          data.put((short)(centerY - 1));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(centerX + 1));
          data.put((short)(centerY - 1));
          data.put(getTexCoordScaledTexture(u + extra, v));
          data.put((short)(centerX + 1));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u + extra, v + extra));
          data.put((short)(centerX));
          data.put((short)(centerY));
          data.put(getTexCoordScaledTexture(u, v + extra));
        }
      }
      data.flip();
      this.fogOfWarVertexBuffer.update(index*4*3*2, size*4*3*2);
    }
  }

  private final void addTexItem(int x, int y, int u, int v, int width, int height) {
    // The flush runs before the crop test, so a full array is flushed even if this item is then
    // skipped. The test only guards a whole item when dynamicVertexArrayLength is a multiple of
    // the 12 shorts one item writes.
    if (this.dynamicVertexArrayIndex >= this.dynamicVertexArrayLength) {
      doRenderDynamic();
    }

    // skip items outside the crop area
    if (x > this.cropMaxX || y > this.cropMaxY || x + width < this.cropMinX || y + height < this.cropMinY) {
      return;
    }
    
    // The four corners go in the order (x,y), (x+width,y), (x+width,y+height), (x,y+height), each
    // followed by its packed texture coordinate.
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)x;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)y;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u, v);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(x + width);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)y;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u + width, v);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(x + width);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(y + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u + width, v + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)x;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(y + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u, v + height);
  }
}
