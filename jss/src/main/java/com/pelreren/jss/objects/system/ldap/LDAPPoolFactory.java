/*
 * Creates, wraps and closes the pooled directory contexts for LDAPPool. Each new context is opened
 * from the environment table that is its pool key, so the key must carry everything
 * InitialDirContext needs to connect.
 */
package com.pelreren.jss.objects.system.ldap;

import java.util.Hashtable;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class LDAPPoolFactory extends BaseKeyedPooledObjectFactory<Hashtable<String, String>, DirContext> {

	@Override
	public DirContext create(Hashtable<String, String> environment) throws Exception {
		return new InitialDirContext(environment);
	}

	@Override
	public PooledObject<DirContext> wrap(DirContext dirContext) {
		return new DefaultPooledObject<DirContext>(dirContext);
	}

	@Override
	public void destroyObject(Hashtable<String, String> environment, PooledObject<DirContext> pooledObject) throws Exception {
		DirContext dirContext = pooledObject.getObject();
		// The pool calls this when it destroys an object, for example on eviction or invalidation.
		// A null content is skipped.
		if (dirContext != null) {
			dirContext.close();
		}
	}
}
