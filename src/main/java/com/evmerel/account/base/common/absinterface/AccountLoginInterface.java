package com.evmerel.account.base.common.absinterface;

/**
 * A login scheme chosen by AccountLoginProxy: the account app's login as a system or a
 * non-system app, the passport sign-in SDK, or none.
 */
public interface AccountLoginInterface {
}
