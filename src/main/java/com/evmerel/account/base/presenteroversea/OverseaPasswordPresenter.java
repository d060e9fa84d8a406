/*
 * Inherits all GetAccountPhotoPresenter behaviour unchanged and declares nothing new.
 */
package com.evmerel.account.base.presenteroversea;

import com.evmerel.account.base.presenter.GetAccountPhotoPresenter;

public class OverseaPasswordPresenter extends GetAccountPhotoPresenter {
}
