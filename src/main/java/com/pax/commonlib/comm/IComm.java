/*
 * Contract for a byte channel that is connected, then used for sends and receives under
 * configurable connect and transfer timeouts, with a pending receive cancellable and a final
 * disconnect.
 */
package com.pax.commonlib.comm;

/**
 * 通信通道接口
 */
public interface IComm {
    enum ConnectStatus {
        CONNECTED
    }

    void connect() throws CommException;

    void disconnect();

    void send(byte[] data) throws CommException;

    byte[] recv(int expectedLen) throws CommException;

    byte[] recvNonBlocking() throws CommException;

    ConnectStatus getConnectStatus();

    int getConnectTimeout();

    int getTransTimeout();

    void cancelRecv();

    void reset();

    void setConnectTimeout(int connectTimeout);

    void setTransTimeout(int transTimeout);
}
