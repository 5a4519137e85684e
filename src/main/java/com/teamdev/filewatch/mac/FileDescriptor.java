package com.teamdev.filewatch.mac;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native file descriptor.
 */
final class FileDescriptor extends UInt32 {

    /**
     * Slf4j Logger.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The value that is used for invalid file descriptor.
     */
    private static int INVALID_FD = -1;

    /**
     * Open flags.
     */
    private static Int OPEN_FLAGS = new Int(32768L);

    /**
     * The inode is read once at open time; it is 0 for the root-parent marker.
     */
    private long inode;

    /**
     * Creates closed native file descriptor.
     */
    public FileDescriptor() {
        super(INVALID_FD);
    }

    /**
     * Opens {@link java.io.File} as native file descriptor.
     *
     * @param file {@link java.io.File}
     */
    public FileDescriptor(final File file) {
        // Stays -1 if open fails; fstat on -1 then fails and throws FileOpenException.
        super(INVALID_FD);
        try
        {
            final String absolutePath = file.getAbsolutePath();
            // The path is passed to open as UTF-8 bytes.
            final AnsiString path = new AnsiString(absolutePath.getBytes("UTF8"));
            final Function open = SystemLibrary.getInstance().getFunction("open");
            open.invoke(this, path, OPEN_FLAGS);

            final Function fstat = SystemLibrary.getInstance().getFunction("fstat");
            final Int ret = new Int();
            FileStat fileStat = new FileStat();
            fstat.invoke(ret, this, new Pointer(fileStat));
            if (ret.getValue() == -1)
            {
                // Failed to open file descriptor!
                throw new FileOpenException ();
            }
            this.inode = fileStat.getInode();
        }
        catch (final UnsupportedEncodingException e)
        {
            // On this error the descriptor stays invalid with inode 0.
            log.error("Failed to open file descriptor", e);
        }
    }

    FileDescriptor (int value, long inode)
    {
        super (value);
        this.inode = inode;
    }

    public final boolean isValid() {
        // The unsigned value is narrowed so that -1 compares as -1.
        return (int) getValue() != INVALID_FD;
    }

    public final long getInode ()
    {
        return inode;
    }

    public final boolean close() {
        if (isValid()) {
            final Int ret = new Int();
            final Function close = SystemLibrary.getInstance().getFunction("close");
            close.invoke(ret, this);
            // Returns true when close succeeded; the descriptor is then marked invalid.
            if (ret.getValue() == 0) {
                setValue(INVALID_FD);
                return true;
            }
        }
        return false;
    }

    public final Object clone ()
    {
        // The inode lives outside the native value, so it is copied by hand.
        FileDescriptor descriptor = (FileDescriptor)super.clone ();
        descriptor.inode = this.inode;
        return descriptor;
    }
}
