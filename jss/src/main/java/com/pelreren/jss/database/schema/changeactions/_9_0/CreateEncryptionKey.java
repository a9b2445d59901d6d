/*
 * Gets the key seed from PasswordService and passes it, together with AES256, to
 * updateEncryptionKeyFromDES. It always reports success.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.PasswordService;

public class CreateEncryptionKey extends DatabaseChangeAction
{
    @Override
    public boolean process() {
        boolean succeeded = true;

        String key = PasswordService.getKeySeed();
        PasswordService.updateEncryptionKeyFromDES(key, PasswordService.EncryptionAlgorithm.AES256);

        // The flag is never changed, so this returns true.
        return succeeded;
    }
}
