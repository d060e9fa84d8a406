/*
 * Process-wide holder of one Moshi instance, built by moshiBuilder on the first getMoshi call and
 * cached afterwards; moshiBuilder returns a fresh builder with NullSafeAdapterFactory already
 * added, so callers can extend it.
 */
package moshi;

import adapter.NullSafeAdapterFactory;

import com.squareup.moshi.Moshi;

public class MoshiProvider {

    private Moshi moshi;

    public static MoshiProvider getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public Moshi.Builder moshiBuilder(){
        return new Moshi.Builder()
                .add(new NullSafeAdapterFactory());
    }

    public Moshi getMoshi(){
        if(moshi == null){
            moshi = moshiBuilder().build();
        }

        return moshi;
    }

    private static class InstanceHolder{
        private static final MoshiProvider INSTANCE = new MoshiProvider();
    }

    private MoshiProvider() {
    }
}
