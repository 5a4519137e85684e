/*
 * Turns a Windows error code into readable text. It calls kernel32 FormatMessageW, which writes
 * into a wide-string buffer, then trims the result.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;

/**
 * A simple utility class which allows to format an error message to the human readable string using
 * {@code FormatMessage} native windows function.
 */
final class ErrorMessage {

  private static final long FORMAT_MESSAGE_IGNORE_INSERTS = 0x200L;
  private static final long FORMAT_MESSAGE_FROM_SYSTEM = 0x1000L;
  private static final long FORMAT_MESSAGE_ARGUMENT_ARRAY = 0x2000L;

  static String formatErrorMessage(long errorCode) {
    Function formatMessageFn = Kernel32Cache.getInstance().getFunction("FormatMessageW");
    // FROM_SYSTEM takes the text from the system message table, and IGNORE_INSERTS leaves insert
    // markers as they are, so no argument list has to be supplied.
    UInt32 dwFlags = new UInt32(FORMAT_MESSAGE_ARGUMENT_ARRAY
                    | FORMAT_MESSAGE_FROM_SYSTEM
                    | FORMAT_MESSAGE_IGNORE_INSERTS);
    Pointer.Void lpSource = new Pointer.Void();
    WideString lpBuffer = new WideString();
    UInt32 dwSize = new UInt32();
    UInt32 dwMessageId = new UInt32(errorCode);
    // Language id 0 lets the system choose the message language.
    UInt32 dwLanguageId = new UInt32(0);
    // The buffer is passed by pointer with its own maximum length as capacity, so the text lands
    // in it directly; dwSize receives the call's return value.
    formatMessageFn.invoke(
        dwSize,
        new Parameter[] {
          dwFlags, lpSource, dwMessageId,
          dwLanguageId, new Pointer(lpBuffer), new UInt32(lpBuffer.getMaxLength()), lpSource
        });
    // trim drops leading and trailing whitespace, including line breaks.
    return lpBuffer.getValue().trim();
  }
}
