// Stand-in for the Tencent iLive SDK's room endpoint listener (the SDK's own spelling).
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {
    /** events: 3 = an endpoint has camera video, 4 = it has none. */
    boolean onEndpointsUpdateInfo(int events, String[] identifiers);
}
