package jp.co.cydalor.polymorphicads.example;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * What a device's font engine does and Robolectric's Paint does not: a text measures wider as its
 * size grows (Robolectric gives its length in pixels at any size, so FSAutoFontSizeTextView's
 * search for a size never ends). Used with {@code @Config(shadows = HostPaint.class)}.
 */
@Implements(Paint.class)
public class HostPaint extends ShadowPaint {

    @Implementation
    protected float measureText(String text) {
        return text.length() * getTextSize() / 2;
    }
}
