// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the constant the module passes to UIConfigBuild.Builder.setUnCheckWay.
package com.rich.oauth.util;

public class AuthConstants {
    /** With the privacy box unchecked, pressing login shows a toast. */
    public static final int AUTHUNCHECKWAY_TOAST = 0;
}
