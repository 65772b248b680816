/*
 * Plain data holder for one user account, exposed as public fields.
 */
package com.fw.gps.iottracking2.model;

public class UserModel {

    public String loginName;
    public String userName;
    public int level;
    public int parentID;
    public int isOpen;
    public int userID;
}
