/*
 * Numbers the request kinds 1 to 7, the values that requestTag fields carry.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyRequestTag {
    GetBannerList(1),
    ShowNotice(2),
    ShowToday(3),
    ShowOfferwall(4),
    WebShop(5),
    PlateButtonClick(6),
    PlateClosed(7);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
