/*
 * An application bean for App Store apps, with no fields of its own.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

public class AppStoreApplicationBean extends ApplicationBean {

}
