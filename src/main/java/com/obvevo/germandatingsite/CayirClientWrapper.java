/*
 * A MelonClientWrapper tied to CAYIR_ROOM that listens and rebroadcasts on the CAYIR_* actions
 * rather than the MELON_* ones.
 */
package com.obvevo.germandatingsite;

import android.content.Context;

public class CayirClientWrapper extends MelonClientWrapper {

    public CayirClientWrapper(Context context) {
        super(context, SimpleConstants.CAYIR_ROOM, SimpleConstants.CAYIR_MESSAGE_TO_SERVER, SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
    }
}
