/*
 * Callback interface whose one method receives two raw Lists together.
 */
package com.galrilio.muzicaortodoxa;

import java.util.List;

public interface PlaylistListsListener
{
    void onListsUpdated(List arrayList, List arrayList2);
}
