/*
 * OK is 100 and FAILED is 200, and the named error cases are numbered 101 to 105 between them.
 */
package alnenix.com.Main.Defined;

public class Response {
    public static final int OK = 100;
    public static final int FAILED = 200;
    public static final int Unknown = 101;
    public static final int Invalid_UID = 102;
    public static final int Timeout = 103;
    public static final int RF_Busy = 104;
    public static final int Internal_Error = 105;
}
