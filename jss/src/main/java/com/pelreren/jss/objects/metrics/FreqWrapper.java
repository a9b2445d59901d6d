/*
 * Builds frequency distribution entries by setting the inherited type, sub-type and occurrence
 * count directly; the two-argument form stores an empty sub-type.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.communication.beans.FrequencyDistribution;

public class FreqWrapper extends FrequencyDistribution
{

   public FreqWrapper(String type, String subType, int count)
   {
      super();
      this.occurrences = count;
      this.subType = subType;
      this.type = type;
   }

   public FreqWrapper(String type, int count)
   {
      super();
      this.occurrences = count;
      this.type = type;
      this.subType = "";
   }
}
