/*
 * Read-only holder for a user id, version, coin amount, payment number, withdraw minimum, prize
 * value and an integer range. With no setters or constructor, its fields can be filled only by
 * reflection-based mapping such as a JSON library.
 */
package com.rallenia.bemixapp.model;

public class EarningResponse {
    private String userId;

    private String version;

    private String coin;

    /**
     * This payment number field has no getter and appears only in the toString output.
     */
    private String paytmNo;

    /**
     * Numeric-looking values such as this one and coin are Strings, so callers must parse them
     * before comparing.
     */
    private String minimumWithdraw;

    private String coin1000Prize;

    /**
     * Primitive ints default to 0 when they are never filled, unlike the String fields, which
     * default to null.
     */
    private int randomMinumumValue;

    private int randomMaximumValue;

    public String getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public String getCoin() {
        return coin;
    }

    public String getMinimumWithdraw() {
        return minimumWithdraw;
    }

    public String getCoin1000Prize() {
        return coin1000Prize;
    }

    public int getRandomMinumumValue() {
        return randomMinumumValue;
    }

    public int getRandomMaximumValue() {
        return randomMaximumValue;
    }

    /**
     * Quotes every value, the two ints included, so a minimum of 5 prints as
     * randomMinumumValue='5'.
     */
    @Override
    public String toString() {
        return "EarningResponse{" +
                "userId='" + userId + '\'' +
                ", version='" + version + '\'' +
                ", coin='" + coin + '\'' +
                ", paytmNo='" + paytmNo + '\'' +
                ", minimumWithdraw='" + minimumWithdraw + '\'' +
                ", coin1000Prize='" + coin1000Prize + '\'' +
                ", randomMinumumValue='" + randomMinumumValue + '\'' +
                ", randomMaximumValue='" + randomMaximumValue + '\'' +
                '}';
    }
}
