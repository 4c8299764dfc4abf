/*
 * Talks to a device over a serial port opened through SerialPortPax, using the port path and baud
 * rate set beforehand. connect opens the port and keeps its two streams, send writes whole byte
 * arrays to the output stream, and recv polls the input stream until it has the expected count,
 * the transfer timeout passes, or cancelRecv clears the shared isRecving flag. setComPort and
 * setBaudrate must come before connect, which must come before send or recv, and disconnect closes
 * the port and both streams.
 */
package com.pax.uart.api;

import android.content.Context;

import android_serialport_api.SerialPortPax;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.log.AppDebug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过UART口链接channel通道进行通信，实现IComm接口
 */
public class CommUart implements IComm {
    private static final String TAG = "CommUart";

    /**
     * Defaults in milliseconds: 5 s to connect, 10 s per receive.
     */
    private static final int CONN_TIMEOUT_DEFAULT = 5 * 1000;
    private static final int TRANS_TIMEOUT_DEFAULT = 10 * 1000;

    private SerialPortPax mSerialPort;
    private OutputStream  mOutputStream;
    private InputStream   mInputStream;
    private String        comPort;
    private int           baudrate;
    private int           connectTimeout;  // the unit is ms
    private int           transTimeout;   // the unit is ms
    private Context       context;

    /**
     * Set by recv while its loop runs; cancelRecv clears it so the loop ends early and recv
     * returns whatever bytes it has so far.
     */
    private boolean       isRecving;

    /**
     * The AppDebug flags are static, so this changes logging for every AppDebug caller; error and
     * warning output stay on whatever isDebug is.
     */
    private void setDebugInfoEnabled(boolean isDebug) {
        AppDebug.DEBUG_D = isDebug;
        AppDebug.DEBUG_E = true;
        AppDebug.DEBUG_I = isDebug;
        AppDebug.DEBUG_V = isDebug;
        AppDebug.DEBUG_W = true;
    }

    /**
     * Debug logging is switched on as a side effect of every construction.
     */
    public CommUart(Context context) {
        this.context = context;
        setDebugInfoEnabled(true);

        connectTimeout = CONN_TIMEOUT_DEFAULT;
        transTimeout = TRANS_TIMEOUT_DEFAULT;
    }

    public void setComPort(String comport) {
        this.comPort = comport;
        reset();
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
        reset();
    }

    @Override
    public void connect() throws CommException {
        AppDebug.d(TAG, ">>>connect");

        try {
            // Both failures below are reported with the same CommException code, so callers cannot
            // tell a permission problem from an I/O problem by the code alone.
            mSerialPort = new SerialPortPax(new File(comPort), baudrate, 0);   // open
            AppDebug.d(TAG, "open serial port:" + comPort + " success");
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            AppDebug.d(TAG, ">>>connect success");
        } catch (SecurityException e) {
            e.printStackTrace();
            AppDebug.e(TAG, "connect error - SecurityException");
            throw new CommException(-131073);
        } catch (IOException e) {
            e.printStackTrace();
            AppDebug.e(TAG, "connect error - IOException");
            throw new CommException(-131073);
        }
    }

    @Override
    public void disconnect() {
        AppDebug.d(TAG, ">>>disconnect");

        // Each resource is null-checked and then nulled, so calling disconnect again, or before
        // connect, only logs.
        if (mSerialPort != null) {
            mSerialPort.close();    // close
        }
        mSerialPort = null;

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mOutputStream = null;

        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;

        AppDebug.d(TAG, "DeviceCon close\n");
    }

    @Override
    public void send(byte[] data) throws CommException {
        AppDebug.d(TAG, ">>>send");

        // A null stream means connect has not succeeded or disconnect has run since.
        if (mOutputStream == null) {
            AppDebug.e(TAG, "send error - mOutputStream == null, may connect firstly");
            throw new CommException(-131074);
        }

        try {
            mOutputStream.write(data);
            AppDebug.d(TAG, "send success");
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(-131074);
        }
    }

    @Override
    public byte[] recv(int expectedLen) throws CommException {
        AppDebug.d(TAG, ">>>recv");

        // The deadline is fixed once at entry: with transTimeout 10000, recv gives up 10 s after
        // the call, however many partial reads happened.
        byte[] recvBuffer = new byte[expectedLen];
        isRecving = true;
        long to = System.currentTimeMillis() + transTimeout;
        int recvLen = 0;
        while (isRecving && recvLen < expectedLen && System.currentTimeMillis() < to) {
            try {
                int availLen = mInputStream.available();
                if (availLen != 0) {
                    //read
                    AppDebug.d(TAG, "has data, data len : " + availLen);
                    // Caps a read so the buffer never overflows, e.g. expectedLen 10, recvLen 4, 8
                    // available gives availLen 6.
                    if (recvLen + availLen > expectedLen) {
                        availLen = expectedLen - recvLen;
                    }

                    // Adds the count read actually returned, which may be less than availLen.
                    recvLen += mInputStream.read(recvBuffer, recvLen, availLen);

                }

            } catch (IOException e) {
                e.printStackTrace();
                AppDebug.e(TAG, "mInputStream.read IOException");
                isRecving = false;
                // An I/O error discards any bytes already read and returns an empty array instead
                // of throwing.
                return new byte[0];
            }
        }

        isRecving = false;

        if (recvLen == expectedLen) {
            return recvBuffer;
        } else if (recvLen > 0 && recvLen < expectedLen) {
            AppDebug.w(TAG, "recv timeout, recv not enough data");
            byte[] ret = new byte[recvLen];
            System.arraycopy(recvBuffer, 0, ret, 0, recvLen);
            return ret;
        } else if (recvLen == 0) {
            AppDebug.w(TAG, "recv timeout, recv nothing");
            return new byte[0];
        } else {
            return new byte[0];
        }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        return null;
    }

    @Override
    public ConnectStatus getConnectStatus() {
        // Returns CONNECTED unconditionally, whether or not connect has opened the port.
        return ConnectStatus.CONNECTED;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getTransTimeout() {
        return transTimeout;
    }

    @Override
    public void cancelRecv() {
        // Only clears the flag; a recv already running sees it at its next loop check.
        isRecving = false;
    }

    @Override
    public synchronized void reset() {
        AppDebug.d(TAG, ">>>reset");
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public void setTransTimeout(int transTimeout) {
        this.transTimeout = transTimeout;
    }
}
