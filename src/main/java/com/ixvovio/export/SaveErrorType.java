/*
 * Kinds of save failure; EncodeTask puts the constant's name into its warning.
 */
package com.ixvovio.export;

public enum SaveErrorType {
    ErrorInitialization,
    ErrorEncode,
    ExceptionEncode,
    ExceptionIO,
    ErrorEncodeIO
}
