/*
 * Mutable width and height pair; both ints start at 0 until set, and no units or bounds are
 * enforced.
 */
package jp.co.cydalor.polymorphicads.dto.info;

public class ScreenSize {

  private int width;
  private int height;

  public int getWidth() {

    return this.width;
  }

  public void setWidth(int width) {

    this.width = width;
  }

  public int getHeight() {

    return this.height;
  }

  public void setHeight(int height) {

    this.height = height;
  }
}
