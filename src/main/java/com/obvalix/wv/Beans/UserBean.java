/*
 * Plain data holder for a user id and password, as read and written by DBHandler.
 */
package com.obvalix.wv.Beans;

public class UserBean {
    public String user_id, password;
}
