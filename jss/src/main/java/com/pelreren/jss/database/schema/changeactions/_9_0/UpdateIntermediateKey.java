/*
 * Gets the key seed from PasswordService and passes it to updateEncryptionKeyFromNewDES with
 * AES256 as the target algorithm. succeeded is never changed, so process returns true unless a
 * call throws.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.PasswordService;

public class UpdateIntermediateKey extends DatabaseChangeAction {
    @Override
    public boolean process() {
        boolean succeeded = true;
        String key = PasswordService.getKeySeed();
        PasswordService.updateEncryptionKeyFromNewDES(key, PasswordService.EncryptionAlgorithm.AES256);
        return succeeded;
    }
}
