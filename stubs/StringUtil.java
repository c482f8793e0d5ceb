/*
 * Stand-in for the outside SMS sender used for premium-SMS billing, which cannot be had
 * here (no messaging API). It sends nothing and always answers "not sent" (false).
 */
public class StringUtil {
    /** Sends text to number by SMS; here nothing is sent. @return true if it was sent */
    public static boolean check(String number, String text) {
        return false;
    }
}
