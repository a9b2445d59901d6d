package com.pelreren.jss.edu;

/**
 * Kinds of object that an education event refers to; they are persisted by constant name.
 */
enum EduObjectType {
   USER, CLASSROOM, DEVICE, CERTIFICATE, GROUP, USERGROUP, PHOTOSERVER;
}
