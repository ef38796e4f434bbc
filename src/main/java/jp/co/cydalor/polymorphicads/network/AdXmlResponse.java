/*
 * Parses an ad XML string into public fields when the constructor runs, using plain string
 * splitting rather than an XML parser. parseXml cuts the Assets, Actions and Trackers sections out
 * by their tags, splits each section on closing tags, and hands each piece to an inner class that
 * pulls attributes and CDATA text out by position. The element order is fixed: two images, one
 * video and four texts in Assets, then one action and two trackers. Any missing piece surfaces
 * from the constructor as an ArrayIndexOutOfBoundsException or a NumberFormatException.
 */
package jp.co.cydalor.polymorphicads.network;

public class AdXmlResponse {

  public ImageTag firstImage;
  public ImageTag secondImage;
  public VideoTag video;
  public TextTag firstText;
  public TextTag secondText;
  public TextTag thirdText;
  public TextTag fourthText;
  public Action action;
  public TrackerTag firstTracker;
  public TrackerTag secondTracker;

  private String xmlSource;

  public AdXmlResponse(String xml) {

    this.xmlSource = xml;
    this.parseXml(this.xmlSource);
  }

  private void parseXml(String xml) {

    // Index [1] is the text after the first <Assets>; splitting that on </Assets> and taking [0]
    // keeps only the section body.
    String assetsParse01 = xml.split("<Assets>", 0)[1].trim();
    String assetsParser = assetsParse01.split("</Assets>", 0)[0].trim();
    // Splitting on </Image> puts the first image at [0], the second at [1] and everything after
    // them at [2], which must begin with the video.
    String[] imageTags = assetsParser.split("</Image>", 0);
    String imageTagParser01 = imageTags[0].trim();
    String imageTagParser02 = imageTags[1].trim();
    this.firstImage = new ImageTag(imageTagParser01);
    this.secondImage = new ImageTag(imageTagParser02);
    String[] videoTags = imageTags[2].split("</Video>", 0);
    String videoTagParser = videoTags[0].trim();
    this.video = new VideoTag(videoTagParser);
    // After </Video> come the four texts, at indexes [0] to [3] of this split.
    String[] textTags = videoTags[1].split("</Text>", 0);
    String textTagParser01 = textTags[0].trim();
    String textTagParser02 = textTags[1].trim();
    String textTagParser03 = textTags[2].trim();
    String textTagParser04 = textTags[3].trim();
    this.firstText = new TextTag(textTagParser01);
    this.secondText = new TextTag(textTagParser02);
    this.thirdText = new TextTag(textTagParser03);
    this.fourthText = new TextTag(textTagParser04);
    // Actions and Trackers are cut from the whole xml, not from Assets, and only the first Action
    // is kept.
    String actionsParse01 = xml.split("<Actions>", 0)[1];
    String actionsParser = actionsParse01.split("</Actions>", 0)[0];
    String actionTagParser = actionsParser.split("</Action>", 0)[0].trim();
    this.action = new Action(actionTagParser);
    String trackerParse01 = xml.split("<Trackers>", 0)[1];
    String trackerParser = trackerParse01.split("</Trackers>", 0)[0];
    String[] trackerTags = trackerParser.split("</Tracker>", 0);
    String trackerTagParser01 = trackerTags[0].trim();
    String trackerTagParser02 = trackerTags[1].trim();
    this.firstTracker = new TrackerTag(trackerTagParser01);
    this.secondTracker = new TrackerTag(trackerTagParser02);
  }

  public class ImageTag {

    public int width;
    public int height;
    public String url;

    public ImageTag(String data) {

      this.parseXml(data);
    }

    /**
     * The piece arrives with its closing tag already stripped, as in an opening Image tag followed
     * by <![CDATA[url]]. Splitting on '>' puts the opening tag at [0] and the CDATA at [1]. The
     * fourth and fifth space-separated tokens of the tag give width and height once their quotes
     * are removed, so no attribute value before them may contain a space. For the url, splitting
     * <![CDATA[url]] on ']' keeps <![CDATA[url, and splitting that on '[' gives <!, CDATA and url.
     */
    private void parseXml(String xml) {

      String[] tagParser = xml.split(">", 0);
      String[] imageTagParser = tagParser[0].split(" ", 0);
      String widthParam = imageTagParser[3].split("=", 0)[1].replaceAll("\"", "");
      this.width = Integer.parseInt(widthParam);
      String heightParam = imageTagParser[4].split("=", 0)[1].replaceAll("\"", "");
      this.height = Integer.parseInt(heightParam);
      this.url = tagParser[1].split("]", 0)[0].split("\\[", 0)[2];
    }
  }

  public class VideoTag {

    public int width;
    public int height;
    public String url;

    public VideoTag(String data) {

      this.parseXml(data);
    }

    /**
     * Uses the same positional parsing as ImageTag: width and height come from the fourth and
     * fifth tokens of the opening tag, and the url comes from the CDATA.
     */
    private void parseXml(String xml) {

      String[] tagParser = xml.split(">", 0);
      String[] videoTagParser = tagParser[0].split(" ", 0);
      String widthParam = videoTagParser[3].split("=", 0)[1].replaceAll("\"", "");
      this.width = Integer.parseInt(widthParam);
      String heightParam = videoTagParser[4].split("=", 0)[1].replaceAll("\"", "");
      this.height = Integer.parseInt(heightParam);
      this.url = tagParser[1].split("]", 0)[0].split("\\[", 0)[2];
    }
  }

  public class TextTag {

    public String text;

    public TextTag(String data) {

      this.parseXml(data);
    }

    /**
     * Keeps what lies between the first and second '>', so for <Text>Hello the text is Hello. An
     * empty element splits to a single piece, has no [1] and throws.
     */
    private void parseXml(String xml) {

      String[] tagParser = xml.split(">", 0);
      this.text = tagParser[1];
    }
  }

  public class Action {

    public String url;

    public Action(String data) {

      this.parseXml(data);
    }

    /**
     * Reads the url out of the CDATA section the same way ImageTag does; the Action tag's
     * attributes are ignored.
     */
    private void parseXml(String xml) {

      this.url = xml.split(">", 0)[1].split("]", 0)[0].split("\\[", 0)[2];
    }
  }

  public class TrackerTag {

    public String url;

    public TrackerTag(String data) {

      this.parseXml(data);
    }

    /**
     * Takes the url from the CDATA in the same way; the first and second trackers are parsed
     * identically.
     */
    private void parseXml(String xml) {

      this.url = xml.split(">", 0)[1].split("]", 0)[0].split("\\[", 0)[2];
    }
  }
}
