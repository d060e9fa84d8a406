/*
 * Inherits all AccountInfoResultPresenter behaviour unchanged and declares nothing new.
 */
package com.evmerel.account.base.presenteroversea;

import com.evmerel.account.base.presenter.AccountInfoResultPresenter;

public class OverseaAccountPresenter extends AccountInfoResultPresenter {
}
