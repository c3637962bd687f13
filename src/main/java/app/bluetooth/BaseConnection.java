/*
 * Sends a command to a meter over Bluetooth and collects a reply frame of a fixed length, retrying
 * the whole exchange when no full frame arrives. Subclasses supply write, and send forwards to it.
 * sendAndReceiveExpecting calls send, then reads the connection state under the
 * BluetoothConnection's lock and picks either the LE reading thread (when gatt is set) or the
 * classic connected thread. It polls that thread's byte buffer until a frame starting with 81
 * reaches the expected length or responseTimeout runs out, and throws NoResponseException once
 * every attempt has failed.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.MeterUtils;
import errors.CommunicationTimeoutException;
import errors.InvalidReturnLengthException;
import errors.NoResponseException;

public abstract class BaseConnection {

    /**
     * Sleep between polls of the LE buffer while no frame is complete yet.
     */
    public int pollIntervalMs;
    public int bufferLength;
    /**
     * Extra attempts after the first: the exchange runs retryCount + 1 times, e.g. 2 gives three
     * sends before NoResponseException; a negative value gives no attempt at all and throws at
     * once.
     */
    public int retryCount;
    // Delays between sent bytes and around a command, and the time a reply may take (ms).
    public int byteDelay;
    public int commandDelay;
    /**
     * Measured from the start of each attempt's polling, which begins after that attempt's send,
     * not from the first send.
     */
    public int responseTimeout;
    // Set by the command set: the meter model and its own timing values.
    public int modelCode;
    public int timeout1;
    public int timeout2;
    public List<Byte> receivedBytes;
    public int responseValue1;
    public int responseValue2;
    public int responseValue3;
    public boolean listenV3Enabled;
    public boolean v3MeterConnected;
    public boolean autoConnect;
    public List<Byte> pendingBytes;
    public boolean isReading;

    public int errorCount = 0;

    // 连续错误计数
    public int consecutiveErrors = 0;
    public int lastErrorCode = 0;

    public boolean enableAutoRetry = true;

    /**
     * Only puts the command's values on the link; replies are read back from the connection
     * threads' buffers, not returned from here.
     */
    public abstract void write(int[] cmd);

    public void send(int[] cmd) {
        write(cmd);
    }

    /**
     * Expects a reply exactly as long as the command, e.g. a 6-value command waits for 6 reply
     * values.
     */
    public int[] sendAndReceive(int[] cmd) {
        return sendAndReceiveExpecting(cmd, cmd.length);
    }

    /**
     * 发送命令并等待指定长度的响应
     * @param cmd 要发送的命令
     * @param expectedLength 期望响应的长度
     * @return 响应数据
     */

    public int[] sendAndReceiveExpecting(final int[] cmd, final int expectedLength) {
        // Stays null unless a complete frame is read; a null after the last attempt becomes
        // NoResponseException.
        int[] receive = null;

        // 重试逻辑
        for (int retry = 0; retry <= retryCount; retry++) {
            // 1. 发送命令
            send(cmd);
            Log.e("aaa111", "sendAndReceive send=" + Arrays.toString(cmd));

            // 2. 处理接收
            receive = null;
            // The receive path needs BluetoothConnection's thread fields, so this cast succeeds
            // only when the concrete object is a BluetoothConnection; any other subclass gets a
            // ClassCastException here.
            BluetoothConnection connection = (BluetoothConnection) this;
            Log.e("aaa111", "1:receive:" + expectedLength);
            BluetoothConnection.LeConnectedThread leThread = null;
            BluetoothConnection.ConnectedThread connectedThread = null;
            boolean connected;
            // Connection state and thread reference are read together under the connection's lock
            // so they agree; the lock is released before polling, so the wait does not hold it.
            synchronized (connection) {
                connected = connection.isConnected();
                // When not connected, receive stays null and the loop moves straight to the next
                // attempt without waiting, so with retryCount 2 the command is sent three times
                // back to back.
                if (!connected) {
                    Log.e("aaa111", "2:not isConnected");
                } else if (connection.gatt != null) {
                    Log.e("aaa111", "3:mLeConnectedThread");
                    leThread = connection.leConnectedThread;
                } else {
                    Log.e("aaa111", "4:mConnectedThread");
                    connectedThread = connection.connectedThread;
                }
            }

            if (connected) {
                if (leThread != null) {
                    Log.e("aaa111", "5:mBluetoothGatt not null");
                    Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                    Log.e("aaa111", "7:Start Receive connected InputStream.");
                    // Only the two exceptions caught below are handled here; anything else thrown
                    // while polling the LE thread leaves the method.
                    try {
                        // A fresh list per attempt, so a partial frame from a failed attempt is
                        // never carried into the next one.
                        ArrayList<Integer> rxCmdList = new ArrayList<>();
                        long startTime = System.currentTimeMillis();
                        while (true) {
                            List<Byte> buffer = leThread.receivedBytes;
                            // A byte is taken only when the buffer reaches more than one place
                            // past readPosition; a null buffer counts as nothing available.
                            int available = buffer == null ? -1 : buffer.size() - leThread.readPosition - 1;
                            if (available > 0) {
                                int value = leThread.readByte();
                                Log.e("aaa111", "10:readByte:" + String.format("%02x", value));
                                // 首字节必须为 81，否则丢弃
                                if (rxCmdList.size() == 0 && value != 81) {
                                    // continue goes straight to the next read, so waiting bytes
                                    // are drained first and the clock is checked only when the
                                    // buffer is empty or the frame is full.
                                    continue;
                                }
                                rxCmdList.add(value);
                                if (rxCmdList.size() != expectedLength) {
                                    continue;
                                }
                            }
                            Log.e("aaa111", "11:rxCmdList size :" + String.format("%d", rxCmdList.size()));
                            Log.e("aaa111", "12:rxCmdLength :" + String.format("%d", expectedLength));
                            long now = System.currentTimeMillis();
                            // Frame complete, e.g. expectedLength 4 with 81 and three more values
                            // collected. An expectedLength of 0 can never match, so such a call
                            // always ends in NoResponseException.
                            if (rxCmdList.size() > 0 && rxCmdList.size() == expectedLength) {
                                receive = leThread.toIntArray(rxCmdList);
                                break;
                            }
                            // At timeout a partial frame and an empty one throw different
                            // exceptions, but both are caught below and lead to another attempt.
                            if (now - startTime > responseTimeout) {
                                if (rxCmdList.size() > 0 && rxCmdList.size() != expectedLength) {
                                    int[] rxCmd = leThread.toIntArray(rxCmdList);
                                    Log.e("aaa111", "13:rxCmd :" + Arrays.toString(rxCmd));
                                    throw new InvalidReturnLengthException("the return command length is not correct, command length: "
                                            + rxCmdList.size() + ", return rxCmd: " + MeterUtils.arrayToString(rxCmd));
                                }
                                Log.e("aaa111", "14:rxCmd :CommunicationTimeoutException");
                                throw new CommunicationTimeoutException();
                            }
                            try {
                                Thread.sleep(pollIntervalMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (CommunicationTimeoutException e) {
                        Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
                        Log.e("aaa111", "8:receive time out, and retry");
                    } catch (InvalidReturnLengthException e) {
                        Log.e("aaa111", "9:" + e.getMessage());
                    }
                } else {
                    Log.e("aaa111", "6:mBluetoothGatt null");
                    Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                    // Unlike the LE branch, any exception here is caught, so a failure while
                    // reading counts as no reply for this attempt and the command is sent again.
                    try {
                        ArrayList<Integer> rxCmdList = new ArrayList<>();
                        long startTime = System.currentTimeMillis();
                        while (true) {
                            // Same framing as the LE branch but on readBuffer and readIndex, and
                            // this loop checks again without sleeping between polls.
                            List<Byte> buffer = connectedThread.readBuffer;
                            if ((buffer == null ? -1 : buffer.size() - connectedThread.readIndex - 1) > 0) {
                                int value = connectedThread.readByte();
                                // 首字节必须为 81，否则丢弃
                                if (rxCmdList.size() == 0 && value != 81) {
                                    continue;
                                }
                                rxCmdList.add(value);
                                if (rxCmdList.size() != expectedLength) {
                                    continue;
                                }
                            }
                            long now = System.currentTimeMillis();
                            if (rxCmdList.size() > 0 && rxCmdList.size() == expectedLength) {
                                receive = connectedThread.toIntArray(rxCmdList);
                                break;
                            }
                            if (now - startTime > responseTimeout) {
                                if (rxCmdList.size() > 0 && rxCmdList.size() != expectedLength) {
                                    int[] rxCmd = connectedThread.toIntArray(rxCmdList);
                                    throw new InvalidReturnLengthException("the return command length is not correct, command length: "
                                            + rxCmdList.size() + ", return rxCmd: " + MeterUtils.arrayToString(rxCmd));
                                }
                                throw new CommunicationTimeoutException();
                            }
                        }
                    } catch (CommunicationTimeoutException e) {
                        Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
                    } catch (InvalidReturnLengthException e) {
                        Log.e("AndroidBluetoothConnection", "the return command length error, and retry", e);
                    } catch (Exception e) {
                        // 其它异常：本次接收视为无响应
                    }
                }
            }

             // A full frame ends the retries; otherwise the next pass resends the whole command
             // and waits again.
             if (receive != null) {
                 Log.e("aaa111", "sendAndReceive receive=" + Arrays.toString(receive));
                 break;
            }else
             {
                 Log.e("aaa111", "sendAndReceive receive=" + "null");
             }

        }

        if (receive == null) {
            throw new NoResponseException();
        }
        return receive;
    }


}
