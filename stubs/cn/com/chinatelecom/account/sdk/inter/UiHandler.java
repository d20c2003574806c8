/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): handed to the
 * app's login-button listener; continueExecution goes on with the login.
 */
package cn.com.chinatelecom.account.sdk.inter;

public interface UiHandler {
    void continueExecution();
}
