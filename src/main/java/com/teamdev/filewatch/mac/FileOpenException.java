package com.teamdev.filewatch.mac;

/**
 * File open exception.
 */
final class FileOpenException extends RuntimeException {

    /**
     * Creates {@link FileOpenException} object.
     */
    public FileOpenException() {
    }
}
