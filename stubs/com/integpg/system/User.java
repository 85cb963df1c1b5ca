/*
 * Stand-in for com.integpg.system.User, the user accounts of the controller device's runtime, which
 * is not to be had off the device. Here the administrator is the system's own, root.
 */
package com.integpg.system;

public class User {

    public static boolean isCurrentUserAdmin() {
        return "root".equals(System.getProperty("user.name"));
    }

}
