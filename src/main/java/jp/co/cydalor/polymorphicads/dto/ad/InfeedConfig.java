/*
 * Describes an in-feed ad's look: a body size, an image size, and the layout and image alignment,
 * kept as their int ids.
 */
package jp.co.cydalor.polymorphicads.dto.ad;

import jp.co.cydalor.polymorphicads.constant.AdLayout;
import jp.co.cydalor.polymorphicads.constant.ImageAlign;

public class InfeedConfig {

    private String description;
    private BodySize bodySize;
    private int imageSize;
    private int viewType;
    private int positionType;

    public InfeedConfig(BodySize bodySize, int imageSize, AdLayout viewType, ImageAlign positionType) {
        // The description is "infeed " followed by the CSS class names of the layout and of the
        // alignment, separated by a space.
        this.description = "infeed " + AdLayout.toCssClass(viewType) + " " + ImageAlign.toCssClass(positionType);
        this.bodySize = bodySize;
        this.imageSize = imageSize;
        this.viewType = viewType.getId();
        this.positionType = positionType.getId();
    }

    public String getDescription() {
        return description;
    }

    public BodySize getBodySize() {
        return bodySize;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getViewType() {
        return viewType;
    }

    public int getPositionType() {
        return positionType;
    }
}
