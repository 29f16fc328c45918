/*
 * Callback contract with two boolean-returning checks for login errors, each given a boolean flag.
 */
package com.lorsara.connector;

public abstract interface LoginErrorListener
{
    public abstract boolean onLoginError(HttpConnectorBase.LoginRequest request, boolean flag);

    public abstract boolean isLoginError(boolean flag);
}
