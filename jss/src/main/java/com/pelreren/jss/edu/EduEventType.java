/*
 * Kinds of change that an education event records; they are persisted by constant name.
 */
package com.pelreren.jss.edu;

enum EduEventType {
   UPDATE, DELETE;
}
