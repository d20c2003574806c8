/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): receives the
 * SDK's answer, a JSON text.
 */
package cn.com.chinatelecom.account.sdk.inter;

public interface ResultListener {
    void onResult(String result);
}
