/*
 * Manufacturer strings that BadgeNumberManager compares with Build.MANUFACTURER; the match ignores
 * case, so the mixed casing here has no effect.
 */
package com.ixbenix.pda.badge;

public class MobileManufacturer {
    public static final String HUAWEI = "Huawei";
    public static final String HONOR = "Honor";
    public static final String XIAOMI = "Xiaomi";
    public static final String VIVO = "vivo";
    public static final String OPPO = "OPPO";
    public static final String SAMSUNG = "samsung";
    public static final String SONY = "Sony";
    public static final String LENOVO = "LENOVO";

}
