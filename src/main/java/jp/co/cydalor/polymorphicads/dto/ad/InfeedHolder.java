/*
 * Wraps one InfeedConfig, which stays null until setInfeed is called.
 */
package jp.co.cydalor.polymorphicads.dto.ad;

public class InfeedHolder {

    private InfeedConfig infeed;

    public InfeedConfig getInfeed() {
        return infeed;
    }

    public void setInfeed(InfeedConfig infeed) {
        this.infeed = infeed;
    }

}
