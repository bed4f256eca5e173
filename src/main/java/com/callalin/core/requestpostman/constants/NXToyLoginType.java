/*
 * Maps each login type to its integer, 1 to 15 in declaration order.
 * convertIntLoginTypeToEnumLoginType scans values() for a match: 4 gives LoginTypeGoogle, and 0 or
 * 16 give null.
 */
package com.callalin.core.requestpostman.constants;

public enum NXToyLoginType {
    LoginTypeGuest(1),
    LoginTypeNXCom(2),
    LoginTypeFaceBook(3),
    LoginTypeGoogle(4),
    LoginTypeTwitter(5),
    LoginTypeNaver(6),
    LoginTypeNaverChannel(7),
    LoginTypeDaumChannel(8),
    LoginTypeEmail(9),
    LoginTypeGameCenter(10),
    LoginTypeNXNet(11),
    LoginTypeVKontakte(12),
    LoginTypeKakao(13),
    LoginTypeMapleId(14),
    LoginTypePlayPark(15);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for a value that no login type has.
     */
    public static NXToyLoginType convertIntLoginTypeToEnumLoginType(int value) {
        for (NXToyLoginType loginType : values()) {
            if (loginType.value == value) {
                return loginType;
            }
        }
        return null;
    }
}
