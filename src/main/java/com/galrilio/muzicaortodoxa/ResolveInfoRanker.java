/*
 * Recomputes ranks for a list of RankedResolveInfo entries whenever the lists change. Every rank
 * is reset to zero, each history record adds a decaying weighted score to the entry with the
 * matching package, and the list is then sorted in place by the entries' natural order.
 */
package com.galrilio.muzicaortodoxa;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ResolveInfoRanker implements PlaylistListsListener {
   final RankingHost owner;
   private final Map weightsByPackage;

   private ResolveInfoRanker(RankingHost owner) {
      this.owner = owner;
      this.weightsByPackage = new HashMap();
   }

   ResolveInfoRanker(RankingHost owner, byte unused) {
      this(owner);
   }

   // Ranks entries by their history weights, newest records counting most.
   @Override
   public final void onListsUpdated(List activities, List history) {
      Map byPackage = this.weightsByPackage;
      byPackage.clear();
      int n = activities.size();

      RankedResolveInfo info;
      int i;
      for(i = 0; i < n; ++i) {
         info = (RankedResolveInfo)activities.get(i);
         info.rank = 0.0F;
         // The map is keyed by package, so a later entry with the same package replaces the
         // earlier one, which then keeps rank 0.
         byPackage.put(info.resolveInfo.activityInfo.packageName, info);
      }

      float factor = 1.0F;
      i = history.size();

      for(n = i - 1; n >= 0; --n) {
         ComponentTimeWeight record = (ComponentTimeWeight)history.get(n);
         info = (RankedResolveInfo)byPackage.get(record.component.getPackageName());
         if(info != null) {
            float previous = info.rank;
            info.rank = previous + factor * record.weight;
            // The factor decays only after a match. Example: three matching records of weight 1,
            // read from the end, add 1, 0.95 and 0.9025.
            factor *= 0.95F;
         }
      }

      Collections.sort(activities);
   }
}
