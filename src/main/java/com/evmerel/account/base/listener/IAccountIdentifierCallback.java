package com.evmerel.account.base.listener;

/**
 * Device identifiers the host app may hand to the SDK for its request parameters.
 */
public interface IAccountIdentifierCallback {
    String getImei();

    String getVaid();
}
