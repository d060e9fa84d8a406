/*
 * Empty abstract presenter base; adds nothing beyond UnRegisterble.
 */
package com.evmerel.account.base.abspresenter;

import com.evmerel.account.base.listener.UnRegisterble;

public abstract class BasePresenterC implements UnRegisterble {
    public BasePresenterC() {}
}
