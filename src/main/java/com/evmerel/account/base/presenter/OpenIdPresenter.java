package com.evmerel.account.base.presenter;

/**
 * Owner of the openid caching started when the SDK starts.
 */
public class OpenIdPresenter {
}
