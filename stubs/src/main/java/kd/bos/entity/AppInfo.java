/*
 * Stand-in for the host platform's application metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String number;
    private String homeNum;
    private LocaleString name;

    public AppInfo(String number, String homeNum, LocaleString name) {
        this.number = number;
        this.homeNum = homeNum;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public LocaleString getName() {
        return name;
    }
}
