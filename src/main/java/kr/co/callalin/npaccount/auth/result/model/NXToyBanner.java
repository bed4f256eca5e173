package kr.co.callalin.npaccount.auth.result.model;

/**
 * A banner as the toy server sends it. The land fields say where a click on its button goes, the
 * imgLand fields where a click on its image goes: type 0 opens landURL in the browser, 2 goes
 * nowhere, 3 opens landURL in a web dialog (starting banner only), any other hands landInfo to
 * the app.
 */
public class NXToyBanner {
    /**
     * sn identifies the banner in click counts and in its don't-show-today date.
     */
    public int sn;
    public String imgURL;
    public int landType;
    public String landURL;
    public String landInfo;
    public int imgLandType;
    public String imgLandURL;
    public String imgLandInfo;
}
