/*
 * Holds a width and a height that the constructor sets once and nothing changes later.
 */
package jp.co.cydalor.polymorphicads.dto.ad;

public class BodySize {
    private int width;
    private int height;

    public BodySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
