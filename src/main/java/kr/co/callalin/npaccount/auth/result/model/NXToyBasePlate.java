package kr.co.callalin.npaccount.auth.result.model;

import java.util.List;

/**
 * A plate menu: its title, the group its show-today page belongs to, and its items.
 */
public class NXToyBasePlate {
    public String title;
    /**
     * group keys the hidden-for-today date, as in NPAccount.showToday.
     */
    public int group;
    public List<NXToyPlateInfo> items;
}
