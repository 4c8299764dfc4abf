/*
 * Stand-in for the serial-port driver class, whose real form opens the tty
 * through native code. This one opens the device file with plain streams:
 * baudrate and flags are not applied. A tty (or a raw pty) works as the port,
 * and a plain file works as a loopback.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortPax {
    private FileInputStream  mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPortPax(File device, int baudrate, int flags) throws SecurityException, IOException {
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
