/*
 * Stand-in for the host platform's application directory: the stand-in host has one application.
 */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        return "bos";
    }
}
