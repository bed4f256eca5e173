/*
 * Holds the label text for the push settings menu. Every field starts as an empty string rather
 * than null, so a label that is never set reads as empty, unless null is passed in. The night push
 * label has a setter only.
 */
package kr.co.callalin.npaccount.push;

/**
 * The push settings menu's title and the labels of its switches.
 */
public class NXPPushMenuOption {

    private String title = "";
    private String pushLabelName = "";
    private String smsLabelName = "";
    private String nightPushLabelName = "";
    private String emailLabelName = "";

    public NXPPushMenuOption() {
    }

    /**
     * The title, push label and SMS label are set here; the night push and email labels stay
     * empty.
     */
    public NXPPushMenuOption(String title, String pushLabelName, String smsLabelName) {
        this.title = title;
        this.pushLabelName = pushLabelName;
        this.smsLabelName = smsLabelName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPushLabelName() {
        return pushLabelName;
    }

    public void setPushLabelName(String pushLabelName) {
        this.pushLabelName = pushLabelName;
    }

    public String getSmsLabelName() {
        return smsLabelName;
    }

    public void setSmsLabelName(String smsLabelName) {
        this.smsLabelName = smsLabelName;
    }

    public void setNightPushLabelName(String nightPushLabelName) {
        this.nightPushLabelName = nightPushLabelName;
    }

    public String getEmailLabelName() {
        return emailLabelName;
    }

    public void setEmailLabelName(String emailLabelName) {
        this.emailLabelName = emailLabelName;
    }
}
