/*
 * Static helpers for drawing and input: tiling an image over a clipped area, stepping through a
 * cycle of digits and lowercase letters, a clock-seeded random integer, and mapping key codes or
 * game actions to a keypad index.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GraphicsUtil {
    public GraphicsUtil() {
    }

    public static final void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
        if (image != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int areaWidth = width;
            int areaHeight = height;
            int drawX = x;
            int drawY = y;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // A width or height of 0 means one image in that direction.
            if (width == 0) {
                areaWidth = imageWidth;
            }

            if (height == 0) {
                areaHeight = imageHeight;
            }

            // The extra column and row, plus the extra draw at the end of each row, cover partial
            // tiles at the edges; the clip trims the overflow. Example: a 50-pixel-wide area with
            // 20-pixel tiles gives 3 columns plus one more draw, 80 pixels clipped to 50.
            int columns = areaWidth / imageWidth + 1;
            int rows = areaHeight / imageHeight + 1;
            g.setClip(drawX, drawY, areaWidth, areaHeight);

            for(int row = 1; row <= rows; ++row) {
                for(int column = 1; column <= columns; ++column) {
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += imageWidth;
                }

                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += imageHeight;
                drawX = x;
            }

            // The caller's clip is put back after drawing.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    /**
     * Steps through 0-9 then a-z: forward, '9' is followed by 'a' and 'z' by '0'; backward, 'a' is
     * preceded by '9', and '0' by 'z' when wrap is true, or the method returns '/' at once when it
     * is false.
     */
    public static final char shiftChar(char c, int steps, boolean backwards, boolean wrap) {
        char result = c;
        int step = 0;

        while(true) {
            if (step >= steps) {
                return result;
            }

            if (backwards) {
                --result;
                if (result == '`') {
                    result = '9';
                } else if (result == '/') {
                    if (!wrap) {
                        return result;
                    }

                    result = 'z';
                }
            } else {
                ++result;
                if (result == ':') {
                    result = 'a';
                } else if (result == '{') {
                    result = '0';
                }
            }

            ++step;
        }
    }

    public static final int randomInt(int min, int max) {
        // The range is inclusive of both ends, so min 1 and max 6 give 6 values.
        int range = max - min + 1;
        long seed = System.currentTimeMillis();

        // wait for the clock to advance so that calls in a row get different seeds
        while(System.currentTimeMillis() == seed) {
        }

        // Shifting right by one clears the sign bit, so the remainder is never negative and the
        // result stays between min and max.
        int result = min + ((new Random(seed)).nextInt() >>> 1) % range;
        return result;
    }

    public static final byte keyToIndex(int keyCode, int gameAction, boolean useGameAction) {
        int index = -1;
        // Negative key codes always go through game actions.
        if (keyCode < 0) {
            useGameAction = true;
        }

        // Number keys 2, 4, 6 and 8 match these early branches and map to 22, 24, 26 and 28;
        // direction game actions reach the later branches and map to 2, 4, 6 and 8. Anything
        // unmatched gives -1.
        if (gameAction == Canvas.FIRE && useGameAction || keyCode == Canvas.KEY_NUM5) {
            index = 5;
        } else if (keyCode == Canvas.KEY_NUM4) {
            index = 24;
        } else if (keyCode == Canvas.KEY_NUM6) {
            index = 26;
        } else if (keyCode == Canvas.KEY_NUM2) {
            index = 22;
        } else if (keyCode == Canvas.KEY_NUM8) {
            index = 28;
        } else if (gameAction == Canvas.LEFT && useGameAction || keyCode == Canvas.KEY_NUM4) {
            index = 4;
        } else if (gameAction == Canvas.RIGHT && useGameAction || keyCode == Canvas.KEY_NUM6) {
            index = 6;
        } else if (gameAction == Canvas.UP && useGameAction || keyCode == Canvas.KEY_NUM2) {
            index = 2;
        } else if (gameAction == Canvas.DOWN && useGameAction || keyCode == Canvas.KEY_NUM8) {
            index = 8;
        } else if (keyCode == Canvas.KEY_NUM1) {
            index = 1;
        } else if (keyCode == Canvas.KEY_NUM3) {
            index = 3;
        } else if (keyCode == Canvas.KEY_NUM7) {
            index = 7;
        } else if (keyCode == Canvas.KEY_NUM9) {
            index = 9;
        } else if (keyCode == Canvas.KEY_NUM0) {
            index = 0;
        } else if (keyCode == Canvas.KEY_STAR) {
            index = 13;
        } else if (keyCode == Canvas.KEY_POUND) {
            index = 14;
        }

        return (byte)index;
    }
}
