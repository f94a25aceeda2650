// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// mirrored image drawing and ARGB triangles on top of MIDP's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 1;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
    g.setColor(argbColor & 0xFFFFFF);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }
}
