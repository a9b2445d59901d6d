/*
 * Answers one yes-or-no question: whether the installation is hosted.
 */
package com.pelreren.jss.core.service;

public interface CloudService {
    boolean isHosted();
}
