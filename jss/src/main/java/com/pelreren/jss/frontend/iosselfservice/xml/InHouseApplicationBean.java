/*
 * An application bean for in-house apps, with no fields of its own.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

public class InHouseApplicationBean extends ApplicationBean {

}
