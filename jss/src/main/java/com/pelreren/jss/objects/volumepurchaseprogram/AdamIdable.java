/*
 * Lets implementing types expose a long identifier through getAdamId.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

public interface AdamIdable {
  long getAdamId();
}
