/*
 * Wraps an Android Paint to give fixed-size fonts: a static table of eight typefaces (default or
 * monospace family, four styles each) is built once, and each GameFont picks one by face and style
 * and a text size by size code. All instances configure the one shared Paint through applyStyle,
 * so every measurement locks that Paint, restyles it and measures in one step. The constructor
 * does this once to cache height and baseline.
 */
package app.canvas;

import android.graphics.Paint;
import android.graphics.Typeface;

public class GameFont {

  private static float[] fontSizes = {14.0f, 11.0f, 18.0f};

  private static GameFont defaultInstance = null;

  private static Typeface typefaces[];
  private static byte styleFlags[];

  private byte face;
  private byte fontType;
  private byte sizeIndex;

  private byte height;
  private byte baseline; // px between top and baseline
  static Paint sharedPaint;

  static {

    // Index bit 4 selects the monospace family and bits 0-1 the Typeface style (normal, bold,
    // italic, bold italic); indices 0-3 keep a null family name, the platform default.
    typefaces = new Typeface[8];
    styleFlags = new byte[8];

    String typeName = null;
    for (int i = 0; i < 8; i++) {

      if ((i & 4) != 0) {
        typeName = "monospace";
      }
      typefaces[i] = Typeface.create(typeName, i & 3);

      // style bits the typeface can't render itself are faked on the paint
      styleFlags[i] = (byte) ((i & 3) & (~typefaces[i].getStyle()));
    }

    sharedPaint = new Paint();

    sharedPaint.setAntiAlias(true);

  }

  private GameFont(int face, int style, int size) {
    this.face = (byte) face;
    fontType = (byte) style;
    sizeIndex = (byte) size;

    synchronized (sharedPaint) {
      Paint p = getPaint();

      // Ascent is negative above the baseline, so with ascent -13 and descent 4, height becomes 17
      // and baseline 13.
      int ascent = Math.round(p.ascent());
      int descent = Math.round(p.descent());
      height = (byte) (descent - ascent);
      baseline = (byte) (-ascent);
    }

  }

  public static GameFont getInstance() {
    return getDefault();
  }

  private static GameFont getDefault() {
    if (defaultInstance == null) {
      defaultInstance = new GameFont(0, 0, 0);

    }
    return defaultInstance;
  }

  private Paint getPaint() {
    return applyStyle(sharedPaint);
  }

  public static GameFont create(int face, int style, int size) {
    if (face != 0 && face != 32 && face != 64) {
      throw new IllegalArgumentException();
    }

    if (style != 0 && style != 1 && style != 2 && style != 4) {
      throw new IllegalArgumentException();
    }

    if (size != 0 && size != 8 && size != 16) {
      throw new IllegalArgumentException();
    }

    if (face == 0 && style == 0 && size == 0) {
      return getDefault();
    }

    return new GameFont(face, style, size);
  }

  public Paint applyStyle(Paint p) {
    // Face 32 maps to bit 4 (monospace), while faces 0 and 64 share the default family; style 4
    // falls to plain because only bits 0-1 are kept. Size codes 0, 8 and 16 shift to 0, 1 and 2,
    // giving 14, 11 and 18.
    int idx = ((face & 32) >> 3) | (fontType & 3);
    byte styleFlags = GameFont.styleFlags[idx];
    p.setTypeface(typefaces[idx]);
    p.setTextSize(fontSizes[sizeIndex >> 3]);
    p.setFakeBoldText((styleFlags & 1) != 0);
    p.setTextSkewX((styleFlags & 2) == 0 ? 0f : 0.25f);
    return p;
  }

  public int measureChars(char[] data, int offset, int len) {
    synchronized (sharedPaint) {
      Paint p = getPaint();
      return Math.round(p.measureText(data, offset, len));
    }
  }

  public int stringWidth(String str) {
    return measureRange(str, 0, str.length());
  }

  public int getHeight() {
    return height;
  }

  private char[] charBuffer;

  public int charWidth(char ch) {
    if (charBuffer == null)
      charBuffer = new char[1];
    charBuffer[0] = ch;
    return measureChars(charBuffer, 0, 1);
  }

  public int measureRange(String str, int offset, int len) {
    synchronized (sharedPaint) {
      Paint p = getPaint();
      return Math.round(p.measureText(str, offset, len));
    }
  }

}
