/*
 * Plain holder for four device strings: maker, name, hardware version and language. Each stays
 * null until its setter runs, and the getters return the values exactly as stored.
 */
package jp.co.cydalor.polymorphicads.dto.info;

public class DeviceInfo {

  private String maker;
  private String name;
  private String hardwareVersion;
  private String language;

  public String getMaker() {

    return this.maker;
  }

  public void setMaker(String maker) {

    this.maker = maker;
  }

  public String getName() {

    return this.name;
  }

  public void setName(String name) {

    this.name = name;
  }

  public String getHardwareVersion() {

    return this.hardwareVersion;
  }

  public void setHardwareVersion(String hardwareVersion) {

    this.hardwareVersion = hardwareVersion;
  }

  public String getLanguage() {

    return this.language;
  }

  public void setLanguage(String language) {

    this.language = language;
  }
}
