package cn.com.alnevex.changancv.tools;

import java.util.regex.Pattern;

/** Checks of account input. */
public class AccountValidatorUtil {
    /** A mainland mobile number: 11 digits starting 13x-19x. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /** A fixed line: an optional area code 0xx or 0xxx (with or without a dash), then 7 or 8 digits. */
    private static final Pattern PHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}$");

    public static boolean isMobileOrPhone2(String number) {
        return number != null && (MOBILE.matcher(number).matches() || PHONE.matcher(number).matches());
    }
}
