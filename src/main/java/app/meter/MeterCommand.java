/*
 * Base command set for a meter reached through a BaseConnection: each method builds a request
 * frame of integer values, sends it over the connection and hands the reply to MeterUtils for
 * checking or parsing. The constructor writes the model code, both timeouts and the retry count
 * into the connection, so every later exchange uses them. Subclasses supply record reading through
 * readRecordForUser, which readRecord calls for the current user. shutdown goes through setMode,
 * so a subclass that overrides setMode also changes shutdown.
 */
package app.meter;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.common.MeterUtils;
import app.bluetooth.BaseConnection;
import app.error.UnsupportedFunctionException;
import app.model.MeterUser;
import app.record.DeviceInfo;
import app.record.MeterRecord;
import app.record.RecordHeader;
import app.record.SerialNumberInfo;
import unit.GlucoseUnit;
import app.util.ValueMappers;
import errors.NoResponseException;

public abstract  class MeterCommand {
    public final BaseConnection connection;
    /**
     * Holds the meterFamily constructor argument, not meterModel_11N; checkUserPermission derives
     * its model case from this value.
     */
    public int meterModel;


    /**
     * Configures the connection as a side effect, so a connection used by several commands keeps
     * the settings of the one constructed last.
     */
    public MeterCommand(BaseConnection connection, int meterFamily, int meterModel_11N,int timeout1,int timeout2,int retryTimes) {
        this.connection = connection;
        meterModel = meterFamily;

        connection.modelCode=meterModel_11N;
        connection.timeout1=timeout1;
        connection.timeout2=timeout2;
        connection.retryCount=retryTimes;

        Log.d("TD4143Connection","Retry times777:"+retryTimes);
    }

    /**
     * Any failure, including a bad reply, gives null instead of an exception, except no reply at
     * all: NoResponseException is passed on.
     */
    public DeviceInfo readDeviceInfo() {
        try {
            int[] request = MeterUtils.appendChecksum(new int[]{0x51,0x24,0,0,0,0,0xA3});

            int[] response = connection.sendAndReceive(request);

            return MeterUtils.parseDeviceInfo(response);
        } catch (NoResponseException e) {
            throw e;
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Sends two requests, 0x27 then 0x28, and passes both replies, with those codes, to
     * verifyRxCmd before any byte is read.
     */
    public SerialNumberInfo readSerialNumber() {
        SerialNumberInfo serialDescription;
        int[] request = MeterUtils.appendChecksum(new int[]{0x51,0x27,0,0,0,0,0xA3});
        int[] part1 = connection.sendAndReceive(request);

        request = MeterUtils.appendChecksum(new int[]{0x51,0x28,0,0,0,0,0xA3});
        int[] part2 =connection.sendAndReceive(request);

        ArrayList<int[]> responses = new ArrayList<>();
        responses.add(part1);
        responses.add(part2);
        ArrayList<Integer> rxCmds = new ArrayList<>();
        rxCmds.add(0x27);
        rxCmds.add(0x28);
        MeterUtils.verifyRxCmd(responses, rxCmds, false);
        StringBuilder serialNumber = new StringBuilder();
        // Builds the serial as lowercase hex: bytes 5 down to 2 of the second reply, then bytes 5
        // down to 2 of the first, each padded to two digits. A byte of 0x0A gives "0a", so values
        // 0 to 255 yield a 16-character string.
        for (int i=5;i>=2;i--) {
            if (part2[i]<16) {
                serialNumber.append("0");
            }
            serialNumber.append(Integer.toHexString(part2[i]) );
        }

        for (int i=5;i>=2;i--) {
            if (part1[i]<16) {
                serialNumber.append("0");
            }
            serialNumber.append( Integer.toHexString(part1[i]) );
        }

        Log.d("MeterCmdService","Serial Number : " + serialNumber);
        serialDescription = new SerialNumberInfo(responses, serialNumber.toString() );
        return serialDescription;
    }

    /**
     * Returns whatever parseRecordHeader yields; RecordPagingCommand and ThermometerCommand call
     * this as their base step.
     */
    public RecordHeader readRecordHeader(MeterUser user) {
        RecordHeader recordHeader = null;
        int[] request = MeterUtils.recordHeaderRequest(user);
        int[] response = connection.sendAndReceive(request);
        recordHeader = MeterUtils.parseRecordHeader(user, response, false);
        return recordHeader;
    }

    public MeterRecord readRecord(int recordNumber) {
        return readRecordForUser(recordNumber, MeterUser.CurrentUser);
    }

    public boolean syncDateTime(Date date) {
        BaseConnection blt = this.connection;
        ArrayList response;
        Log.d("MeterCmdService","Date : " + date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The year is stored as an offset from 2000; it fits the seven bits it gets in byte 3 only
        // for offsets 0 to 127.
        int year = cal.get(Calendar.YEAR) - 2000;
        int month =  cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int[] request = new int[8];
        request[0] = 0x51;
        request[1] = 0x33;
        // The 4-bit month is split: its low three bits sit above the 5-bit day in byte 2, and its
        // top bit goes in bit 0 of byte 3, under the shifted year. For month 12 and day 9, byte 2
        // is (4 << 5) + 9 = 137 and byte 3 is 2 × offset + 1.
        request[2] = ( (month & 0x07) << 5 ) + day;
        request[3] = (year << 1) + (month >> 3);
        request[4] = minute;
        request[5] = hour;
        request[6] = 0xA3;
        // The checksum fills the last slot, computed by MeterUtils.checksum with arguments 0 and 6
        // over the frame built above.
        request[7] = MeterUtils.checksum(request, 0, 6);

        response = ValueMappers.buildMatrix( blt.sendAndReceive( request ) );
        ArrayList<Integer> validRxCmds = new ArrayList<Integer>();
        validRxCmds.add(0x33);
        MeterUtils.verifyRxCmd(response, validRxCmds, false);

        // Never returns false; the result is true once verifyRxCmd returns.
        return true;
    }


    /**
     * Ends the session: the meter turns off on set-mode 0 (send only, no reply).
     */
    public void shutdown(int mode) {
        setMode(mode);
    }

    public void setMode(int mode){
        int[]requestBytes = MeterUtils.appendChecksum(new int[]{0x51, 0x50,mode,0x00,0x00,0x00,0xA3});
        connection.send(requestBytes);
    }


    public void checkUserPermission(MeterUser user) {
        MeterUser anyUser = MeterUser.User1;
        MeterUser currentUser = MeterUser.CurrentUser;

        boolean permit=false;
        // Model 0 or 1 allows the current user or User1, and model 2 also allows User2. Model 3
        // allows any user except AllUser. Every other value leaves permit false, so the call
        // throws.
        int model = GlucoseUnit.ordinal(meterModel);

        if (model==0 || model==1) {
            permit = user.equals(currentUser) || user.equals(anyUser) ;
        }
        else if (model==2 ) {
            permit = user.equals(currentUser) || user.equals(anyUser) || user.equals(MeterUser.User2) ;
        }
        else if (model==3 ) {
            permit = !user.equals(MeterUser.AllUser) ;
        }

        if (!permit) {
            throw new UnsupportedFunctionException("Meter is not support the function");
        }
    }

    public abstract MeterRecord readRecordForUser(int recordNumber, MeterUser user);
}
