/*
 * Carries two public string fields, uid and pwd, and is Serializable.
 */
package com.velronia.sradef.servlet.helper;

import java.io.Serializable;

public class UserAuthenticator implements Serializable
{
    public String uid;
    public String pwd;
}
