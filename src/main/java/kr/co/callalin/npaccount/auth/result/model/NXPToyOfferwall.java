package kr.co.callalin.npaccount.auth.result.model;

/**
 * An offerwall as the app passes it, in JSON.
 */
public class NXPToyOfferwall {
    /**
     * id is 0 and title null until set.
     */
    public int id;
    public String title;
}
