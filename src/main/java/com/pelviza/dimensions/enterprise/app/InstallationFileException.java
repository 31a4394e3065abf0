/*
 * Unchecked wrapper for any failure while creating or reading the installation id.
 */
package com.pelviza.dimensions.enterprise.app;

public class InstallationFileException extends RuntimeException {

    public InstallationFileException(Exception e) {
        super(e);
    }
}
