package com.evmerel.account.base.presenter;

import com.evmerel.account.base.common.absinterface.AccountLoginInterface;

/**
 * Login scheme used while no account app or sign-in SDK can log the user in.
 */
public class NoLoginPresenter implements AccountLoginInterface {
}
